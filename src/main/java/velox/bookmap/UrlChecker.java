/*
 * Tests on the shared executor whether a URL answers, and on any failure shows a message on the
 * event thread.
 */
package velox.bookmap;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;

import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;
import velox.common.Utils;

public class UrlChecker {

    private final String url;
    private final ExecutorService executor;

    public UrlChecker(String url) {
        this.url = url;
        executor = SharedExecutor.getInstance().getExecutor();
    }

    public void checkReachable(String title, String errorMessage) {
        executor.submit(() -> {
            try {
                URL url = new URL(this.url);
                URLConnection con = url.openConnection();
                // Three-second limits keep an unresponsive host from holding an executor thread
                // for long.
                con.setConnectTimeout(3000);
                con.setReadTimeout(3000);
                // Only HTTP connections check the status code; any code other than 200 is thrown
                // and handled the same way as a network error.
                if (con instanceof HttpURLConnection) {
                    HttpURLConnection c = (HttpURLConnection) con;
                    int responseCode = c.getResponseCode();
                    if (responseCode != 200) {
                        throw new Exception("Can't be reached");
                    }
                }
                // Opening and closing the stream shows the body can be read; the length is only
                // traced.
                try (InputStream is = con.getInputStream()) {
                    Log.trace("Check of length for " + this.url + ", length = " + con.getContentLengthLong()
                            + " available in inputStream" + is.available());
                }
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    // errorMessage is a format string that receives the URL text, for example
                    // through %s; the message type passed is 2.
                    Utils.showMessageSafely(null, String.format(errorMessage, url), title, 2);
                });
            }
        });
    }
}
