package velox.api.layer1.messages.indicators;

/**
 * Saves and loads a strategy's settings objects per indicator alias and settings name.
 */
public interface SettingsAccess {
    void setSettings(String indicatorAlias, String settingsName, Object settingsObject, Class<?> settingsClass);

    Object getSettings(String indicatorAlias, String settingsName, Class<?> settingsClass);
}
