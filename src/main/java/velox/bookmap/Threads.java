package velox.bookmap;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import velox.common.Utils;

/**
 * The program's shared worker threads, and small helpers around them.
 */
public final class Threads {

    private static final Threads instance = new Threads();

    /**
     * Opens activated links in the browser.
     */
    public static final HyperlinkListener hyperlinkListener = e -> {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            Utils.openInBrowser(e.getURL().toString());
        }
    };

    private Threads() {
    }

    public static Threads getInstance() {
        return instance;
    }

    /**
     * Stops the refresh timer, which the restart schedules again. The shared executor and
     * scheduler serve the whole session, so they keep running.
     */
    public void stopAll() {
        RestartScheduler.getInstance().cancelTimer();
    }

    /**
     * The bytes as lower-case hexadecimal text, for a request parameter.
     */
    public static String IdSource(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b & 0xFF));
        }
        return result.toString();
    }
}
