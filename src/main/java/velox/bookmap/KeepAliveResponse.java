/*
 * Gson target for a keep-alive reply, carrying only its login status.
 */
package velox.bookmap;

public class KeepAliveResponse {
    
    LoginStatus result;

    public LoginStatus getResult() {
        return result;
    }

    public void setResult(LoginStatus result) {
        this.result = result;
    }


    
}
