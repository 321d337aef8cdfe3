/*
 * Builds an Apache HttpClient whose TLS layer accepts a server certificate chain if either the
 * JVM's trust store or a keystore bundled as a class resource trusts it. Each keystore is loaded
 * into an X509 trust manager. A local class combines them, asking the system manager first and the
 * bundled one only after a rejection, and the pair is installed in one SSLContext. Connection
 * timeouts are added only when the caller sets the flag.
 */
package velox.activation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpsHelper {
    private static final int CONNECT_TIMEOUT = 300;
    private static final int CONNECTION_REQUEST_TIMEOUT = 300;
    private static final int SOCKET_TIMEOUT = 1500;
    /**
     * Sum of the three timeouts, which RequestConfig reads as milliseconds: 300 + 300 + 1500 =
     * 2100.
     */
    public static final int TOTAL_TIMEOUT = CONNECT_TIMEOUT + CONNECTION_REQUEST_TIMEOUT + SOCKET_TIMEOUT;
    public static final int MAX_TIME_TO_LOGOUT = 3000;

    public static HttpClient initTrustedToOurCertsHttpClient(boolean forUrlConnection) {
        File javaSecurityDir = new File(System.getProperty("java.home") + "/lib/security");
        File trustStore = null;

        // Despite its name, this holds the trust store password property; the store path is read
        // on the next line.
        String systemTrustStore = System.getProperty("javax.net.ssl.trustStorePassword");
        String systemTrustStore2 = System.getProperty("javax.net.ssl.trustStore");
        if (systemTrustStore2 != null) {
            trustStore = new File(systemTrustStore2);
        }
        // A candidate is taken only if no existing regular file has been found yet. The order is
        // the configured path, then cacerts, jssecacerts, cacerts.jks and jssecacerts.jks under
        // the JRE's lib/security. If none exists, the last candidate is kept, opening it below
        // throws an IOException, and that is rethrown as a RuntimeException.
        if (trustStore == null || !trustStore.isFile()) {
            trustStore = new File(javaSecurityDir, "cacerts");
        }
        if (trustStore == null || !trustStore.isFile()) {
            trustStore = new File(javaSecurityDir, "jssecacerts");
        }
        if (trustStore == null || !trustStore.isFile()) {
            trustStore = new File(javaSecurityDir, "cacerts.jks");
        }
        if (trustStore == null || !trustStore.isFile()) {
            trustStore = new File(javaSecurityDir, "jssecacerts.jks");
        }

        char[] trustStorePassword = null;
        if (systemTrustStore != null) {
            trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        }

        // An unset or empty password property falls back to a fixed default password.
        if (trustStorePassword == null || trustStorePassword.length == 0) {
            trustStorePassword = "changeit".toCharArray();
        }
        X509TrustManager systemTrustManager;
        try (InputStream is = new FileInputStream(trustStore);) {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(is, trustStorePassword);
            TrustManagerFactory trustFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(keystore);
            // Takes the first manager the factory returns and casts it to X509TrustManager; a
            // manager of another type would throw ClassCastException here.
            systemTrustManager = (X509TrustManager) (trustFactory.getTrustManagers()[0]);
        } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
            throw new RuntimeException("Something went wrong", e);
        }

        X509TrustManager ourManager;
        // The resource name is resolved relative to this class's package. If the resource is
        // absent, the stream is null and KeyStore.load creates an empty keystore, so the fallback
        // then trusts no server chain.
        try (InputStream is = HttpsHelper.class.getResourceAsStream("bookmap_ssl.truststore");) {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(is, "changeit".toCharArray());
            TrustManagerFactory trustFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(keystore);
            ourManager = (X509TrustManager) (trustFactory.getTrustManagers()[0]);
        } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
            throw new RuntimeException("Something went wrong", e);
        }
        // Client checks and the accepted issuer list use only the primary manager; the fallback is
        // consulted only for server chains.
        class TrustManager implements X509TrustManager {
            private final X509TrustManager primary;
            private final X509TrustManager fallback;

            public TrustManager(X509TrustManager primary, X509TrustManager fallback) {
                this.primary = primary;
                this.fallback = fallback;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return primary.getAcceptedIssuers();
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certificates, String authType)
                    throws CertificateException {
                primary.checkClientTrusted(certificates, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certificates, String authType)
                    throws CertificateException {
                // A chain rejected by the system store gets a second check against the bundled
                // store. If that also rejects it, the fallback's CertificateException propagates
                // and the handshake fails.
                try {
                    primary.checkServerTrusted(certificates, authType);
                } catch (CertificateException e) {
                    fallback.checkServerTrusted(certificates, authType);
                }
            }
        }
        TrustManager mergedManager = new TrustManager(systemTrustManager, ourManager);
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered, and the merged
            // manager alone decides server trust.
            sslContext.init(null, new TrustManager[] {mergedManager}, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException("This should not happen", e);
        }

        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        httpClientBuilder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext));
        // Without this flag the client keeps the builder's default request timeouts.
        if (forUrlConnection) {
            RequestConfig requestConfig = RequestConfig.custom().
                    setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
                    .setConnectTimeout(CONNECT_TIMEOUT)
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .build();
            httpClientBuilder.setDefaultRequestConfig(requestConfig);
        }
        return httpClientBuilder.build();
    }
}
