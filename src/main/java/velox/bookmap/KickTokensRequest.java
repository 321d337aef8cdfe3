/*
 * Request body for kicking tokens. LicenseServerClient.kickTokens fills the license key, the
 * master key, the token hashes to drop and a DESKTOP token type, then Gson serializes it. The list
 * setter keeps the given list reference rather than a copy.
 */
package velox.bookmap;

import java.util.List;

public class KickTokensRequest {

    private String licenseKey;
    private String masterKey;
    private ClientType tokenType;
    private List<String> tokensToKick;

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getMasterKey() {
        return masterKey;
    }

    public void setMasterKey(String masterKey) {
        this.masterKey = masterKey;
    }

    public ClientType getTokenType() {
        return tokenType;
    }

    public void setTokenType(ClientType tokenType) {
        this.tokenType = tokenType;
    }

    public List<String> getTokensToKick() {
        return tokensToKick;
    }

    public void setTokensToKick(List<String> tokensToKick) {
        this.tokensToKick = tokensToKick;
    }
}
