/*
 * Loads the properties file once, in the static initializer, creating the directories and an empty
 * file when missing. An I/O failure there fails class initialization. Reads and writes synchronize
 * on the class.
 */
package velox.bookmap;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import velox.api.layer1.common.Log;

/*
 * Stores key-value pairs in a properties file under the data folder,
 * saving the file on every change.
 */
public class RegistryStorage {
	private static final Path registryFile = Paths.get(AppPaths.dataDir).resolve("bmregistry").resolve("registry.reg");
	private static Properties properties = new Properties();
	
	static {
		try {
			if (!Files.exists(registryFile)) {
				Files.createDirectories(registryFile.getParent());
				Files.createFile(registryFile);
			}
			try (InputStream inputStream = new FileInputStream(registryFile.toFile())) {
				properties.load(inputStream);
			}
		} catch (IOException e) {
			Log.error("Failed to load registry file", e);
			throw new RuntimeException("Failed to load registry file", e);
		}
	}

	public synchronized static String get(String key) {
		return properties.getProperty(key);
	}

	public synchronized static String set(String key, String value) {
		// Properties is a Hashtable, so a null key or value throws NullPointerException.
		Object previousValue = properties.put(key, value);
		// The whole file is rewritten on each change. If the write fails, the new value stays in
		// memory while the exception is thrown.
		try (OutputStream outputStream = new FileOutputStream(registryFile.toFile())) {
			properties.store(outputStream, null);
		} catch (IOException e) {
			Log.error("Failed to save registry file", e);
			throw new RuntimeException("Failed to save registry file", e);
		}
		if (previousValue == null) {
			return null;
		} else {
			return previousValue.toString();
		}
	}
}
