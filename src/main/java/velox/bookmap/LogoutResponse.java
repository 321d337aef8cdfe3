/*
 * Gson target for a logout reply, holding only the returned status.
 */
package velox.bookmap;

public class LogoutResponse {
    LoginStatus result;

    public LoginStatus getResult() {
        return result;
    }

    public void setResult(LoginStatus result) {
        this.result = result;
    }
}
