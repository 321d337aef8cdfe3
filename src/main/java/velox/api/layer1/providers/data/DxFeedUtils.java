package velox.api.layer1.providers.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * dxFeed connection helpers: the data sources a licence can grant, and storage of session tokens.
 */
public class DxFeedUtils {

    /**
     * Data sources. m marks a source of the main dxFeed connection, l a source of the CME one.
     */
    public enum b {
        a(false, false),
        b(false, true),
        c(false, true),
        d(false, true),
        e(false, true),
        f(false, true),
        g(false, true),
        h(false, false),
        i(false, false),
        j(false, false);

        public final boolean l;
        public final boolean m;

        private b(boolean l, boolean m) {
            this.l = l;
            this.m = m;
        }
    }

    /**
     * What a session token is used for.
     */
    public enum e {
    }

    /**
     * Keeps session tokens between logins: a(token, use) stores, a(use) reads, b(use) forgets. A
     * null use means the licence's permissions are misconfigured.
     */
    public interface d {
        void a(String sessionToken, e tokenUse);

        String a(e tokenUse);

        void b(e tokenUse);
    }

    /**
     * Key under which the tokens of one login are stored: a hash of the user, password and demo
     * flag, so the credentials themselves are not part of the key.
     */
    public static String a(String user, String password, boolean isDemo) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((user + "\n" + password + "\n" + isDemo).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("dxfeed$");
            for (byte part : hash) {
                key.append(String.format("%02x", part));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
