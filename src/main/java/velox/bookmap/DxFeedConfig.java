package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.config.beans.BmServerDataDownloadConfig;

/**
 * Settings of the DxFeed data layers: where historical data is downloaded from, and settings
 * overridden by name (a null value leaves the setting as it is).
 */
public class DxFeedConfig {

    private BmServerDataDownloadConfig downloadConfig;
    private final Map<String, String> overrides = new HashMap<>();

    public void setDownloadConfig(BmServerDataDownloadConfig downloadConfig) {
        this.downloadConfig = downloadConfig;
    }

    public BmServerDataDownloadConfig getDownloadConfig() {
        return downloadConfig;
    }

    public void setOverride(String key, String value) {
        if (value != null) {
            overrides.put(key, value);
        }
    }

    public String getOverride(String key) {
        return overrides.get(key);
    }
}
