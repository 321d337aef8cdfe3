/*
 * Exercises SettingsManager over an in-memory SettingsStorage whose map plays the settings files,
 * so each manager built by start() sees what earlier ones saved, just as consecutive program
 * starts would. One test saves a flag and a time zone and reads them back through a second
 * manager. The other renames the saved file to its older name to check migration, then damages the
 * current file and expects the defaults.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import velox.config.beans.TimeZoneSettings;
import velox.embedded.SettingsStorage;

/**
 * General settings survive a restart through the settings storage, older settings files are
 * migrated, and a damaged file falls back to the defaults.
 */
class SettingsPersistenceUiTest {

    /**
     * JUnit creates a new test instance for each test method by default, so every test starts with
     * an empty map.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private final SettingsStorage storage = new SettingsStorage() {
        @Override
        public void saveSettings(String key, byte[] data) {
            files.put(key, data);
        }

        @Override
        public byte[] loadSettings(String key) {
            // A key never saved gives null, which is what the very first start sees.
            return files.get(key);
        }
    };

    @Test
    void savedSettingsAreReadBackOnTheNextStart() throws Exception {
        SettingsManager first = start();
        first.getGeneralSettings().getGeneral().put("always_on_top", "1");
        first.getGeneralSettings().getTimeZoneSettings().setTimeZoneType(TimeZoneSettings.TimeZoneType.UTC);
        first.saveGeneralSettings();

        SettingsManager second = start();
        assertEquals("1", second.getGeneralSettings().getGeneral().get("always_on_top"));
        assertEquals(TimeZoneSettings.TimeZoneType.UTC, second.getGeneralSettings().getTimeZoneSettings().getTimeZoneType());
    }

    @Test
    void olderFileIsMigratedAndDamagedFileGivesDefaults() throws Exception {
        SettingsManager first = start();
        first.getGeneralSettings().getGeneral().put("always_on_top", "1");
        first.saveGeneralSettings();
        // The bytes saved under the current name move to the older name, so the next start finds
        // only an older file.
        files.put("bookmap_config_v6.json", files.remove("bookmap_config_v7.json"));

        assertEquals("1", start().getGeneralSettings().getGeneral().get("always_on_top"));
        // Start wrote the current file again; only the lengths are compared, not the bytes.
        assertEquals(files.get("bookmap_config_v6.json").length, files.get("bookmap_config_v7.json").length);

        files.put("bookmap_config_v7.json", "{ not json".getBytes(StandardCharsets.UTF_8));
        // The older file still holds "1" here, yet the result is null: a damaged current file
        // yields defaults rather than a fresh migration of the older one.
        assertNull(start().getGeneralSettings().getGeneral().get("always_on_top"));
    }

    /**
     * A new settings manager over the same storage, as the next start of the program creates it.
     */
    private SettingsManager start() throws Exception {
        // The constructor taking a storage is reached through reflection; setAccessible lets the
        // test call it even where access rules would otherwise block it.
        Constructor<SettingsManager> constructor = SettingsManager.class.getDeclaredConstructor(SettingsStorage.class);
        constructor.setAccessible(true);
        return constructor.newInstance(storage);
    }
}
