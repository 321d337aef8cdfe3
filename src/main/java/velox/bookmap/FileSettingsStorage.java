/*
 * Stores each settings blob as a file named by its id in the configuration directory from
 * AppPaths. saveSettings overwrites any existing file, and loadSettings returns null when no file
 * exists. I/O failures in either method are rethrown as an unchecked RuntimeException.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import velox.embedded.SettingsStorage;

public class FileSettingsStorage implements SettingsStorage {

	@Override
	public void saveSettings(String fileId, byte[] settings) {
		File file = settingsFile(fileId);
		try {
			Files.write(file.toPath(), settings);
		} catch (IOException e) {
			throw new RuntimeException("Failed to write data", e);
		}
	}

	@Override
	public byte[] loadSettings(String fileId) {
		File file = settingsFile(fileId);
		if (file.exists()) {
			try {
				return Files.readAllBytes(file.toPath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			return null;
		}
	}

	private File settingsFile(String fileId) {
		return new File(AppPaths.getConfigDirectory(), fileId).getAbsoluteFile();
	}
}
