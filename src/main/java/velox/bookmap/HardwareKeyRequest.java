/*
 * Plain bean pairing a key with a hardware-info string, with no validation or defaults; both
 * fields start null.
 */
package velox.bookmap;

public class HardwareKeyRequest {

    private String key;
    private String hardwareInfo;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getHardwareInfo() {
        return hardwareInfo;
    }

    public void setHardwareInfo(String hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }
}
