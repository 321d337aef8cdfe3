package velox.bookmap;

/**
 * Keep-alive request, serialized by Gson as the "json" form field. token is the session token the
 * login returned.
 */
public class KeepAliveRequest {
    private String token;
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }
}
