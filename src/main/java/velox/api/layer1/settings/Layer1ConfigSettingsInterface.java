package velox.api.layer1.settings;

import velox.api.layer1.messages.indicators.SettingsAccess;

/**
 * A strategy that stores its settings through the program.
 */
public interface Layer1ConfigSettingsInterface {
    void acceptSettingsInterface(SettingsAccess settingsAccess);
}
