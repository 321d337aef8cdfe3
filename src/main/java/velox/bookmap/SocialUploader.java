/*
 * Uploads a screenshot to a signed upload endpoint and then shares the resulting link. The link is
 * shared by opening a Facebook or Twitter share page in the browser, or by copying it to the
 * clipboard. Each post method calls uploadFile, which shows and later closes the upload dialog on
 * the given ScreenshotMenu, and then prefixes the returned path with the upload URL. The share
 * methods return early when the current thread is interrupted, which is how the dialog's cancel
 * stops a share in progress.
 */
package velox.bookmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

import velox.common.Utils;

public class SocialUploader {
    private HttpPost currentPost;

    /**
     * Blocks until the server replies. The request URL is uploadUrl followed by uploadKey, with
     * query parameters for the time, the license key and a token computed from that time. The file
     * is sent as one multipart binary part, and the reply must be a JSON object whose FILE_URL
     * field holds the path that is returned.
     */
    private static String uploadFile(ScreenshotMenu ts, File file, String uploadUrl, String uploadKey)
        throws IOException {
        ts.showUploadDialog();

        byte[] data = Files.readAllBytes(file.toPath());

        // Unix time in seconds; the same value goes into the query and into the token, so the two
        // must stay in step.
        Long time = System.currentTimeMillis() / 1000;
        String signature = Utils.computeToken(time);

        String url = String.format("%s%s?time=%s&lkey=%s&signature=%s", uploadUrl, uploadKey, time.toString(), FeatureFlags.licenseKey, signature);

        CloseableHttpClient medium = HttpClientBuilder.create().build();
        HttpPost post = new HttpPost(url);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        builder.addBinaryBody(FileResultType.FILE.toString(), data, ContentType.MULTIPART_FORM_DATA, file.getName());
        post.setEntity(builder.build());

        ResponseHandler<String> handler = new BasicResponseHandler();
        String body;
        // Try-with-resources closes both the client and the response. BasicResponseHandler throws
        // for a status of 300 or above, so an error reply ends the method with an exception.
        try (CloseableHttpClient client = medium; CloseableHttpResponse response = medium.execute(post)) {
            body = handler.handleResponse(response);
        }

        JsonObject asJsonObject = new JsonParser().parse(body).getAsJsonObject();

        ts.closeUploadDialog();

        // The value is relative: each caller prepends uploadUrl to build the full link.
        return asJsonObject.get(FileResultType.FILE_URL.toString()).getAsString();
    }

    public static void postToFacebook(ScreenshotMenu ts, String posttext, File file, String uploadUrl,
            String facebookAppId, String facebookUri, String uploadKey) throws IOException {

        String url = uploadUrl + uploadFile(ts, file, uploadUrl, uploadKey);

        shareToFacebook(posttext, url, facebookAppId, facebookUri);
    }

    public static void postToTwitter(ScreenshotMenu ts, String posttext, File file, String twitterVia1,
            String twitterVia2, String uploadUrl, String facebookUri) throws IOException {

        String url = uploadUrl + uploadFile(ts, file, uploadUrl, facebookUri);

        shareToTwitter(posttext, url, twitterVia1, twitterVia2);
    }

    public static void copyUploadedUrl(ScreenshotMenu ts, String posttext, File file, String twitterVia1,
            String twitterVia2, String uploadUrl, String facebookUri) throws IOException {

        String url = uploadUrl + uploadFile(ts, file, uploadUrl, facebookUri);

        // The link is placed on the system clipboard, and the confirmation message is queued onto
        // the event thread with invokeLater.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url), null);

        SwingUtilities.invokeLater(() -> Utils.showMessageOnce(null, "Image URL was copied to clipboard", "Sharing information"));
    }

    /**
     * Builds the share dialog URL. Quote and href are added only when non-null and are
     * URL-encoded, app_id is appended as given, and redirect_uri is always encoded, so a null
     * facebookUri throws.
     */
    public static void shareToFacebook(String posttext, String url, String facebookAppId, String facebookUri) {
        if(Thread.currentThread().isInterrupted()) return;

        String sharerUrl = "https://www.facebook.com/dialog/share?";

        String display = "page";

        try {
            if (posttext != null) {
                sharerUrl += "quote=" + URLEncoder.encode(posttext, "UTF-8") + "&";
            }
            if (url != null) {
                sharerUrl += "href=" + URLEncoder.encode(url, "UTF-8") + "&";
            }

            sharerUrl += "app_id=" + facebookAppId + "&";

            sharerUrl += "redirect_uri=" + URLEncoder.encode(facebookUri, "UTF-8") + "&";

            sharerUrl += "display=" + display + "&";

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch cannot be
            // reached.
            throw new RuntimeException("Should not happen", e);
        }

        openUrl(sharerUrl);
    }

    /**
     * Builds the tweet intent URL. The link is encoded, each non-null via value is appended
     * unencoded as its own parameter, and the text comes last, encoded and without a trailing
     * ampersand.
     */
    public static void shareToTwitter(String posttext, String url, String twitterVia1, String twitterVia2) {
        if(Thread.currentThread().isInterrupted()) return;

        String sharerUrl = "https://twitter.com/intent/tweet?";

        try {
            if (url != null) {
                sharerUrl += "url=" + URLEncoder.encode(url, "UTF-8") + "&";
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("This should not happen", e);
        }
        if (twitterVia1 != null) {
            sharerUrl += "via=" + twitterVia1 + "&";
        }
        if (twitterVia2 != null) {
            sharerUrl += "via=" + twitterVia2 + "&";
        }
        if (posttext != null) {
            try {
                sharerUrl += "text=" + java.net.URLEncoder.encode(posttext, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("This should not happen", e);
            }
        }

        openUrl(sharerUrl);
    }

    /**
     * Opens the desktop browser when one is available and otherwise runs xdg-open. Any failure
     * becomes an unchecked exception on the calling thread.
     */
    private static void openUrl(String sharerUrl) {
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(new URI(sharerUrl));
            } catch (IOException | URISyntaxException e1) {
                throw new RuntimeException(e1);
            }
        } else {
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(new String[] {"xdg-open", sharerUrl});
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    /**
     * Aborts the stored request unless none is stored or it is already aborted.
     */
    public void cancel() {
        if(currentPost != null && !currentPost.isAborted()) {
            currentPost.abort();
        }
    }
}
