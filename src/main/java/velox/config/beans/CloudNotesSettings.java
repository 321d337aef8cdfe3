/*
 * Stores which cloud-notes type is active, optional per-type download URL overrides and the
 * refresh interval in minutes. URL lookups fall back to a fixed default per type. The interval can
 * be overridden by a SettingsStore value whenever it is read.
 */
package velox.config.beans;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import velox.bookmap.SettingsStore;

public class CloudNotesSettings {
    public static enum CloudNotesTypes {
        FT71, Bookmap
    }
    
    private final static CloudNotesTypes DEFAULT_NOTES_TYPES = CloudNotesTypes.FT71;
    
    /**
     * Unmodifiable, so the per-type defaults cannot change at runtime; setDownloadUrl writes only
     * to downloadUrls.
     */
    private final static Map<CloudNotesTypes, String> DEFAULT_DOWNLOAD_URLS;
    static {
        Map<CloudNotesTypes, String> cloudNotesTypesUrlMap = new HashMap<>();
        cloudNotesTypesUrlMap.put(CloudNotesTypes.FT71, "");
        cloudNotesTypesUrlMap.put(CloudNotesTypes.Bookmap, "");

        DEFAULT_DOWNLOAD_URLS = Collections.unmodifiableMap(cloudNotesTypesUrlMap);
    }
    
    private final static int DEFAULT_UPDATE_INTERVAL_MINUTES = 5;

    private CloudNotesTypes notesTypes = DEFAULT_NOTES_TYPES;
    private Map<CloudNotesTypes, String> downloadUrls;
    private int updateIntervalMinutes = DEFAULT_UPDATE_INTERVAL_MINUTES;
    
    public CloudNotesSettings() {
        loadDefaultSettings();
    }

    /**
     * Copies the overrides into a new HashMap, so URLs set on the copy do not reach other.
     */
    public CloudNotesSettings(CloudNotesSettings other) {
        notesTypes = other.notesTypes;
        downloadUrls = new HashMap<>(other.downloadUrls);
        updateIntervalMinutes = other.updateIntervalMinutes;
    }

    private CloudNotesSettings loadDefaultSettings() {
        notesTypes = DEFAULT_NOTES_TYPES;
        downloadUrls = new HashMap<>();
        updateIntervalMinutes = DEFAULT_UPDATE_INTERVAL_MINUTES;
        return this;
    }

    /**
     * Returns the stored override for the type if there is one, else the default. A key stored
     * with a null value returns null, because getOrDefault falls back only when the key is absent.
     */
    public String getDownloadUrl(CloudNotesTypes type) {
        String defaultUrl = DEFAULT_DOWNLOAD_URLS.get(type);
        return downloadUrls.getOrDefault(type, defaultUrl);
    }

    public String getActiveDownloadUrl() {
        return getDownloadUrl(notesTypes);
    }

    public void setDownloadUrl(CloudNotesTypes type, String downloadUrl) {
        downloadUrls.put(type, downloadUrl);
    }

    public int getUpdateIntervalMinutes() {
        // A non-empty SettingsStore value wins over the field: "15" returns 15 whatever
        // setUpdateIntervalMinutes stored. Null or empty falls back to the field, and a
        // non-numeric value throws NumberFormatException.
        String envSetting = SettingsStore.getSetting("cloud_notes_load_interval_min");
        if (StringUtils.isNotEmpty(envSetting)) {
            return Integer.valueOf(envSetting);
        } else {
            return updateIntervalMinutes;
        }
    }

    public void setUpdateIntervalMinutes(int updateIntervalMinutes) {
        this.updateIntervalMinutes = updateIntervalMinutes;
    }

    public CloudNotesTypes getNotesTypes() {
        return notesTypes;
    }

    public void setNotesTypes(CloudNotesTypes notesTypes) {
        this.notesTypes = notesTypes;
    }
}
