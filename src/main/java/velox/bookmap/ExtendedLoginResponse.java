/*
 * Extends the login reply with an expiration and a hardware-info string; expiration is a boxed
 * Long, so a reply without it leaves null rather than 0.
 */
package velox.bookmap;

public class ExtendedLoginResponse extends LoginResponse {

    private Long expiration;
    private String hardwareInfo;

    public Long getExpiration() {
        return expiration;
    }

    public void setExpiration(Long expiration) {
        this.expiration = expiration;
    }

    public String getHardwareInfo() {
        return hardwareInfo;
    }

    public void setHardwareInfo(String hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }
}
