/*
 * Request body for listing tokens. LicenseServerClient.listTokens sets the license key, the master
 * key and a DESKTOP token type, and the reply is decoded as TokenListResponse without signature
 * checks.
 */
package velox.bookmap;

public class ListTokensRequest {

    private String licenseKey;
    private String masterKey;
    private ClientType tokenType;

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
}
