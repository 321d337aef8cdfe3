package velox.api.layer1.plugins;

/**
 * Description of a plugin in the catalog or installed: read from and written as JSON.
 */
public class PluginInfo {
    private String name;
    private String version;
    private String fileName;
    private Integer apiVersion;
    private String minBmVersion;
    private String maxBmVersion;
    private String hash;

    /**
     * Everything but the hash, which is set when the file is stored.
     */
    public boolean allMandatoryFieldsSet() {
        return name != null && version != null && fileName != null && apiVersion != null
                && minBmVersion != null && maxBmVersion != null;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public String getMinBmVersion() {
        return minBmVersion;
    }

    public String getMaxBmVersion() {
        return maxBmVersion;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
