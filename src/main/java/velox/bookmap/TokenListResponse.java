/*
 * Gson target for a token-list reply: a status plus the list of ActivationToken entries; either
 * stays null if the reply omits it.
 */
package velox.bookmap;

import java.util.List;

public class TokenListResponse {

    private LoginStatus result;
    private List<ActivationToken> tokens;

    public LoginStatus getResult() {
        return result;
    }

    public void setResult(LoginStatus result) {
        this.result = result;
    }

    public List<ActivationToken> getTokens() {
        return tokens;
    }

    public void setTokens(List<ActivationToken> tokens) {
        this.tokens = tokens;
    }
}
