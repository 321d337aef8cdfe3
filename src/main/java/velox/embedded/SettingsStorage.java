/*
 * Host-side byte store keyed by string that backs both settings and secure keys.
 */
package velox.embedded;

public interface SettingsStorage {

	void saveSettings(String key, byte[] data);

	byte[] loadSettings(String key);

}
