package velox.bookmap;

/**
 * Sends user feedback the way problem reports go, without logs or system info.
 */
public class FeedbackSender {

    /**
     * Blocks while sending; done runs afterwards whatever the outcome.
     */
    public static void send(String email, String subject, String message, Runnable done) {
        String description = "Email: " + email + "\nSubject: " + subject + "\n\n" + message;
        CrashReporter.sendFeedback(description, false, false, done);
    }
}
