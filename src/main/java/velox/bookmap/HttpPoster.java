package velox.bookmap;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import velox.api.layer1.common.Log;

/**
 * Sends a report as a multipart form: text fields, then binary parts sent as files named after
 * their keys.
 */
public final class HttpPoster {

    private HttpPoster() {
    }

    /**
     * Returns the HTTP status code, or -1 when the server could not be reached.
     */
    public static int post(String url, Map<String, String> parameters, Map<String, byte[]> binaryParameters) {
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        parameters.forEach((name, value) -> entity.addTextBody(name, value == null ? "" : value,
                ContentType.create("text/plain", "UTF-8")));
        binaryParameters.forEach((name, bytes) -> entity.addBinaryBody(name, bytes, ContentType.APPLICATION_OCTET_STREAM, name));
        HttpPost request = new HttpPost(url);
        request.setEntity(entity.build());
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(request);
            EntityUtils.consumeQuietly(response.getEntity());
            return response.getStatusLine().getStatusCode();
        } catch (IOException e) {
            Log.warn("Failed to post to " + url, e);
            return -1;
        }
    }
}
