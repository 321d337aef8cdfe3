/*
 * Holds a master key and a license folder path as plain strings, both null until set.
 */
package velox.config.beans;

public class LicensingSettings {
    private String masterKey = null;
    private String nanotickLicenseFolderPath = null;

    public String getMasterKey() {
        return masterKey;
    }

    public void setMasterKey(String masterKey) {
        this.masterKey = masterKey;
    }

    public String getNanotickLicenseFolderPath() {
        return nanotickLicenseFolderPath;
    }

    public void setNanotickLicenseFolderPath(String nanotickLicenseFolderPath) {
        this.nanotickLicenseFolderPath = nanotickLicenseFolderPath;
    }
}
