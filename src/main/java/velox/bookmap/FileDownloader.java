/*
 * Copies the content at a URL into a caller-supplied output stream and reports progress,
 * completion, cancellation or failure through a DownloadListener. create parses the address once
 * and returns null instead of throwing when it is invalid. download opens the connection, checks
 * the HTTP status, copies the data in 8 KB chunks and then closes both streams on every exit path.
 */
package velox.bookmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import velox.api.layer1.common.Log;

public class FileDownloader {

    private URL url;

    private FileDownloader(URL url) {
        this.url = url;
    }

    /**
     * Callers must null-check the result, because a malformed string is only logged.
     */
    public static FileDownloader create(String urlString) {
        URL u = null;
        try {
            u = new URL(urlString);
        } catch (Exception e) {
            Log.error("Download URL parse error: ", e.getMessage());
            return null;
        }
        return new FileDownloader(u);
    }

    /**
     * Blocks the calling thread until the copy ends; the listener is called on this thread, and
     * outputStream is closed here even on early returns, so the caller hands it over.
     */
    public void download(DownloadListener listener, OutputStream outputStream) {
        InputStream inputStream = null;

        try {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(10000); // 10 seconds
            connection.setReadTimeout(10000); // 10 seconds
            // Only HTTP(S) connections get a status check; other schemes go straight to reading.
            if (connection instanceof HttpURLConnection) {
                int responseCode = 0;
                // An IOException from getResponseCode reaches the outer catch, but a
                // RuntimeException is kept here; responseCode then stays 0, so the next check
                // reports it.
                RuntimeException connectException = null;
                try {
                    responseCode = ((HttpURLConnection) connection).getResponseCode();
                } catch (RuntimeException e) {
                    connectException = e;
                }
                // Only 200 counts as success, so a 204 or an unfollowed 302 is reported through
                // onError.
                if (responseCode != 200) {
                    if (connectException != null) {
                        listener.onError(new Exception("Server connection error: ", connectException));
                    } else {
                        listener.onError(new Exception("Server connection error: " + responseCode));
                    }
                    return;
                }
            }

            // Is -1 when the server sends no length, and then no progress events are sent.
            long fileLength = connection.getContentLengthLong();
            inputStream = connection.getInputStream();
            long total = 0;
            int count;
            byte[] data = new byte[8 * 1024];

            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
                total += count;
                if (fileLength != -1) {
                    listener.onProgress(total, fileLength);
                }

                // Checked after each written chunk; Thread.interrupted also clears the flag, and
                // the bytes already written stay in outputStream.
                if (Thread.interrupted()) {
                    listener.onCancelled();
                    return;
                }
            }

            listener.onEnd();
        } catch (IOException e) {
            listener.onError(e);
        } finally {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            try {
                if (inputStream != null)
                    inputStream.close();

            } catch (IOException ignored) {
            }
        }
    }

    public interface DownloadListener {
        void onError(Exception e);

        void onEnd();

        void onProgress(long progress, long fileLength);

        void onCancelled();
    }
}
