/*
 * Checks whether an embedded feature package is activated by posting the vendor id, user id,
 * signing time and the value Threads.IdSource returns for the secret to a remote endpoint, all on
 * a background thread. If the first response line contains a fixed marker, the shared
 * FeatureFlags.activationFailed flag is set. Any exception during the request is only logged at
 * debug level, so a network failure leaves the flag as it was. The listener is then called on its
 * own thread with the negation of that flag.
 */
package velox.bookmap;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import velox.api.layer1.common.Log;
import velox.embedded.ActivationStatusListener;
import velox.embedded.EmbeddedConfigurator;

public class ActivationChecker {
    public static void checkActivation(EmbeddedConfigurator.FeaturePackage featurePackage, String vendorId, String userId, long timeSigned, byte[] secret, ActivationStatusListener callback) {
        new Thread(() -> {
            try {
                URL url = new URL("https://vendor.example/api/v1/embeddedVersion/check.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // Only vendorId and userId are URL-encoded; the package id, time and hmac value
                // are appended exactly as produced.
                String urlEncodedParameters =
                    "featurePackage=" + featurePackage.getId() +
                    "&vendorId=" + URLEncoder.encode(vendorId, "UTF-8") +
                    "&userId=" + URLEncoder.encode(userId, "UTF-8") +
                    "&signatureTime=" + Long.toString(timeSigned) +
                    "&hmac=" + Threads.IdSource(secret);

                OutputStream connectionOutputStream = connection.getOutputStream();
                connectionOutputStream.write(urlEncodedParameters.getBytes(StandardCharsets.UTF_8));
                connectionOutputStream.close();

                try (Scanner scanner = new Scanner(connection.getInputStream())) {
                    if (scanner.hasNextLine()) {
                        // Only the first line of the response is examined; an empty response
                        // leaves the flag unchanged.
                        if (scanner.nextLine().contains("rYeQqURUN0C26gu6DNZM")) {
                            FeatureFlags.activationFailed = true;
                            new Thread(() -> Log.error("Activation failed")).start();
                        }
                    }
                }
            } catch (Exception e) {
                Log.debug("", e);
            }
            // Reached whether the request succeeded or threw, so the listener hears the current
            // flag value after every attempt.
            new Thread(() -> callback.onStatusUpdate(!FeatureFlags.activationFailed)).start();
        }).start();
    }
}
