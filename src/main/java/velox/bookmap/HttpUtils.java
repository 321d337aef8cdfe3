/*
 * Builds a query URL from parameters and reads the response body as a string. readUrl throws on
 * failure, while fetchUrlSafely and fetchUrlWithParams log at debug level and return an empty
 * string.
 */
package velox.bookmap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import velox.api.layer1.common.Log;

public class HttpUtils {
    /**
     * Names are appended as they are, values are URL-encoded as UTF-8, and order follows HashMap
     * iteration; for example {from=5} gives url?from=5&, with a trailing '&'. A value that fails
     * to encode is logged and left out, and empty params give url followed by '?'.
     */
    public static String fetchUrlWithParams(String url, HashMap<String, String> params) {
        String paramsString = "";
        for (String paramName : params.keySet()) {
            String paramValue = params.get(paramName);
            try {
                String encodedValue = URLEncoder.encode(paramValue,"UTF-8");
                paramsString += paramName + "=" + encodedValue + "&";
            } catch (Exception e) {
                Log.error("URLEncoder error", e);
            }
        }

        url += "?";

        String urlFull = url + paramsString;
        return fetchUrlSafely(urlFull);
    }

    /**
     * Decodes the bytes read until end of stream, at most 1 MiB, using the platform
     * default charset.
     */
    public static String readUrl(String src) throws Exception{
        String v = "";

        InputStream cin = null;
        try {
            cin = new URL(src).openStream();
            DataInputStream d = new DataInputStream(new BufferedInputStream(cin));
            int bufSize = 1024 * 1024;
            byte[] buf = new byte[bufSize];
            int recv = 0;
            int n;
            // Stops at end of stream or when the buffer is full; anything past 1 MiB is never
            // read.
            while (recv < bufSize && (n = d.read(buf, recv, bufSize - recv)) > 0) {
                recv += n;
            }
        v = new String(buf, 0, recv);

    } catch (Exception e) {
        // Failures reach the caller unchanged, while the finally block still closes the stream and
        // ignores close errors.
        throw e;
    } finally {
        if(cin != null) {
            try {
                cin.close();
            } catch (Exception e) {
            }

        }
    }
        return v;
    }


    public static String fetchUrlSafely(String src) {
        // Callers cannot tell an empty response from a failed fetch, since both return "".
        String text = "";
        try {
            text = readUrl(src);
        } catch (Exception e) {
            Log.debug("urlread error reading " + src, e);
        }

        return text;
    }
}
