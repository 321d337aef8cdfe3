package velox.bookmap;

/**
 * Logout request, serialized by Gson as the "json" form field. token is the session token the
 * login returned.
 */
public class LogoutRequest {
    private String token;
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }
}
