/*
 * Talks to a list of license servers over HTTPS, posting each request as Gson-encoded JSON in a
 * form field named json and decoding the reply into a response class. Every public call goes
 * through withFailover, which points the shared URL fields at one server after another until a
 * call ends without an IOException. For login, keep-alive and logout the reply must carry a
 * timestamp header and an encrypted SHA-512 digest header. postRequest rejects the reply unless
 * that digest matches the hash of the timestamp and body.
 */
package velox.bookmap;

import com.google.gson.Gson;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;

import velox.activation.HttpsHelper;

public class LicenseServerClient {

    /**
     * Largest allowed gap, in either direction, between the server's signature timestamp and the
     * local clock: one hour, i.e. 3,600,000 ms.
     */
    private static final long signatureMaxAge = TimeUnit.HOURS.toMillis(1);

    /**
     * Computed once when the class loads and attached to every login request.
     */
    private static final String machineInfo = HardwareInfo.collect2(true).toJson();

    private final Gson gson = new Gson();

    private String loginUrl;
    private String keepAliveUrl;
    private String logoutUrl;
    private String tokenListUrl;
    private String kickUrl;

    private final List<String> servers;

    private HttpClient httpClient = null;
    private ResponseHandler<String> responseHandler = new BasicResponseHandler();

    public LicenseServerClient(List<String> servers) {
        this.httpClient = HttpsHelper.initTrustedToOurCertsHttpClient(false);

        // Rejecting an empty list guarantees that withFailover runs its loop at least once, so the
        // exception it rethrows is never null.
        if (servers.isEmpty()) {
            throw new RuntimeException("Servers list can't be empty");
        }

        this.servers = new ArrayList<>(servers);
        // Copying before shuffling leaves the caller's list untouched; each instance tries servers
        // in its own random order and keeps that order for every call.
        Collections.shuffle(this.servers);
    }

    public synchronized LogoutResponse logout(String key) throws IOException {
        // Replaces the shared HTTP client with one built with the flag set to true; every later
        // call on this instance uses it too.
        this.httpClient = HttpsHelper.initTrustedToOurCertsHttpClient(true);

        long start = System.currentTimeMillis();

        return withFailover(() -> {
            long now = System.currentTimeMillis();

            // Aborts once more than 900 ms have passed since logout began (elapsed + 2100 > 3000).
            // The first server is always tried because elapsed starts near 0. If that attempt
            // fails after, say, 1200 ms, each later attempt throws here, and the last such
            // IOException is what withFailover rethrows.
            if ((now - start + 2100) > 3000) {
                throw new IOException("Have no time for server search");
            }
            LogoutRequest request = new LogoutRequest();
            request.setToken(key);

            // Each logout attempt gets 3-second connect, socket and connection-lease timeouts; the
            // other calls pass no config and use the client defaults.
            RequestConfig config = RequestConfig.custom()
                    .setSocketTimeout(3000)
                    .setConnectTimeout(3000)
                    .setConnectionRequestTimeout(3000)
                    .build();
            return postRequest(logoutUrl, request, LogoutResponse.class, true, config);
        });
    }

    public synchronized KeepAliveResponse keepAlive(String key) throws IOException {
        return withFailover(() -> {
            KeepAliveRequest request = new KeepAliveRequest();
            request.setToken(key);
            // Keep-alive replies must pass the same signature checks as login and logout.
            return post(keepAliveUrl, request, KeepAliveResponse.class, true);
        });
    }

    public synchronized LoginResponse login(String key, boolean kick, boolean login, Boolean isReplay) throws IOException {
        return withFailover(() -> {
            LoginRequest request = new LoginRequest();
            request.setKick(kick);
            request.setKey(key);
            request.setLogin(login);

            // Type is set only for a real login. isReplay is unboxed here, so it must be non-null
            // whenever login is true; with login false it is never read and type stays null.
            if (login) {
                if (isReplay) {
                    request.setType(ClientType.REPLAY);
                } else {
                    request.setType(ClientType.DESKTOP);
                }
            }

            request.setMachineInfo(LicenseServerClient.machineInfo);
            return post(loginUrl, request, LoginResponse.class, true);
        });
    }

    /**
     * Token listing and kicking skip signature checks and are not synchronized; the request is
     * built once and reused for every server tried.
     */
    public TokenListResponse listTokens(String licensedKey, String masterKey) throws IOException {
        ListTokensRequest request = new ListTokensRequest();
        request.setLicenseKey(licensedKey);
        request.setMasterKey(masterKey);
        request.setTokenType(ClientType.DESKTOP);

        return withFailover(() -> {
            return post(tokenListUrl, request, TokenListResponse.class, false);
        });
    }

    public KickResult kickTokens(String licensedKey, String masterKey, List<String> tokenHashes) throws IOException {
        KickTokensRequest request = new KickTokensRequest();
        request.setLicenseKey(licensedKey);
        request.setMasterKey(masterKey);
        request.setTokensToKick(tokenHashes);
        request.setTokenType(ClientType.DESKTOP);

        return withFailover(() -> {
            return post(kickUrl, request, KickResult.class, false);
        });
    }

    private <T> T post(String url, Object request, Class<T> responseClass, boolean verifySignature) throws IOException {
        return postRequest(url, request, responseClass, verifySignature, null);
    }

    private <T> T  postRequest(String url, Object request, Class<T> responseClass, boolean verifySignature, RequestConfig requestConfig) throws IOException {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        HttpPost httpPost = new HttpPost(url);
        if (requestConfig != null) {
            httpPost.setConfig(requestConfig);
        }
        // The request body is one form field, json, holding the whole Gson-serialized request.
        String jsonRequest = gson.toJson(request);
        nameValuePairs.add(new BasicNameValuePair("json", jsonRequest));
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpClient.execute(httpPost);
        // BasicResponseHandler throws HttpResponseException, an IOException, for status 300 or
        // above, so HTTP errors also make withFailover move on to the next server.
        String responseBody = responseHandler.handleResponse(response);
        nameValuePairs.clear();

        if (verifySignature) {
            Header signature = response.getLastHeader("Activations-Server-Signature-Value");
            Header timestamp = response.getLastHeader("Activations-Server-Signature-Timestamp");

            // A missing header is an IOException, so failover still tries the next server.
            if (signature == null || timestamp == null) {
                throw new IOException("Missing signature");
            }

            String timestampValue = timestamp.getValue();

            // A non-numeric timestamp throws NumberFormatException, and the clock and signature
            // checks below throw RuntimeException. None of these are IOExceptions, so they end the
            // call at once without trying other servers.
            long serverTime = Long.parseLong(timestampValue);
            long clientTime = System.currentTimeMillis();
            if (Math.abs(serverTime - clientTime) > signatureMaxAge) {
                throw new RuntimeException("Signature timestamp invalid. Check computer clock.");
            }

            // The digest covers the raw timestamp text, a semicolon and the exact body string,
            // e.g. "123;{...}", so a change to either gives a different hash.
            String dataToVerify = timestampValue + ";" + responseBody;

            byte[] expectedValue;
            try {
                expectedValue = MessageDigest.getInstance("SHA-512").digest(dataToVerify.getBytes("UTF-8"));
            } catch (NoSuchAlgorithmException e) {
                //should not happen
                throw new RuntimeException("Should not happen", e);
            }

            // The signature header holds a JSON byte array, which is decrypted with
            // HybridCipher.decryptRsa using CryptoKeys.getKey(); the result must equal the local
            // digest byte for byte.
            byte[] encryptedSignature = gson.fromJson(signature.getValue(), byte[].class);
            byte[] decryptedSignature = HybridCipher.decryptRsa(encryptedSignature, CryptoKeys.getKey());

            if (!Arrays.equals(expectedValue, decryptedSignature)) {
                throw new RuntimeException("Signature mismatch");
            }

        }
        // With verification on, parsing happens only after every check passes; with it off, the
        // body is parsed as received.
        return gson.fromJson(responseBody, responseClass);
    }


    /**
     * Rewrites all five endpoint URLs from one base by plain concatenation, so each server entry
     * is expected to end with a slash.
     */
    private void setBaseUrls(String base) {
        loginUrl = base + "login";
        keepAliveUrl = base + "keep-alive";
        logoutUrl = base + "logout";
        tokenListUrl = base + "tokenList/" + TokenAction.GET.toUrlPart();
        kickUrl = base + "tokenList/" + TokenAction.KICK.toUrlPart();
    }

    // tries each server in turn and rethrows the last failure if none succeeds
    private <T> T withFailover(ServerCall<T> getter) throws IOException {
        IOException exception = null;

        // Each attempt first repoints the URL fields, so the lambda must read them at call time;
        // only IOException moves on to the next server.
        for (String server : servers) {
            setBaseUrls(server);
            try {
                return getter.get();
            } catch (IOException e) {
                exception = e;
            }
        }
        throw exception;
    }
}
