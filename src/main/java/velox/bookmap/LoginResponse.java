/*
 * Data object that Gson fills from a login reply by matching JSON names to field names. result,
 * fields, token and hasMasterKey are package-private while the timing values are private; Gson
 * reaches both kinds by reflection, and the getters and setters expose all of them.
 * ExtendedLoginResponse adds further fields on top.
 */
package velox.bookmap;

import java.util.Map;

public class LoginResponse {

    LoginStatus result;
    Map<String, String> fields;
    String token;
    boolean hasMasterKey;
    /**
     * These four values are primitive longs, so a reply lacking one leaves 0 and callers cannot
     * tell a missing value from a zero one.
     */
    private long gracePeriod;
    private long keepAlivePeriod;
    private long keepAliveRetryPeriod;
    private long firstSeen;

    public LoginStatus getResult() {
        return result;
    }

    public void setResult(LoginStatus result) {
        this.result = result;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isHasMasterKey() {
        return hasMasterKey;
    }

    public void setHasMasterKey(boolean hasMasterKey) {
        this.hasMasterKey = hasMasterKey;
    }

    public long getGracePeriod() {
        return this.gracePeriod;
    }

    public void setGracePeriod(long gracePeriod) {
        this.gracePeriod = gracePeriod;
    }

    public long getKeepAlivePeriod() {
        return keepAlivePeriod;
    }

    public void setKeepAlivePeriod(long keepAlivePeriod) {
        this.keepAlivePeriod = keepAlivePeriod;
    }

    public long getKeepAliveRetryPeriod() {
        return keepAliveRetryPeriod;
    }

    public void setKeepAliveRetryPeriod(long keepAliveRetryPeriod) {
        this.keepAliveRetryPeriod = keepAliveRetryPeriod;
    }

    public long getFirstSeen() {
        return firstSeen;
    }

    public void setFirstSeen(long firstSeen) {
        this.firstSeen = firstSeen;
    }

}
