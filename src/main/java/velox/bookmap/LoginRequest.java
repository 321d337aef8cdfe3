/*
 * Holds the fields of a license login call; LicenseServerClient.login fills key, kick, login, type
 * and machineInfo, and Gson serializes the object into the json form field. login defaults to
 * true, and type is set only when login is true. That method leaves masterKey and tokensToRemove
 * null, so Gson's default null handling drops them from the JSON.
 */
package velox.bookmap;

public class LoginRequest {

    private String key;
    private boolean kick;
    private boolean login = true;
    private ClientType type;
    private String machineInfo;
    private String masterKey;
    private String tokensToRemove;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isKick() {
        return kick;
    }

    public void setKick(boolean kick) {
        this.kick = kick;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public ClientType getType() {
        return type;
    }

    public void setType(ClientType type) {
        this.type = type;
    }

    public String getMachineInfo() {
        return machineInfo;
    }

    public void setMachineInfo(String machineInfo) {
        this.machineInfo = machineInfo;
    }

    public String getMasterKey() {
        return masterKey;
    }

    public void setMasterKey(String masterKey) {
        this.masterKey = masterKey;
    }

    public String getTokensToRemove() {
        return tokensToRemove;
    }

    public void setTokensToRemove(String tokensToRemove) {
        this.tokensToRemove = tokensToRemove;
    }
}
