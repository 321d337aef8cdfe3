/*
 * Keeps named string values in a JCEKS keystore whose bytes are saved under "keys.db" in a
 * SettingsStorage. The keystore password is read once at class load from a per-user store, or
 * generated and written there if absent. Callers may pass their own storage to initialize;
 * otherwise getValue and setValue fall back to FileSettingsStorage on first use. Each value is
 * wrapped as a PBE secret key, and the whole keystore is written back after every change.
 */
package velox.bookmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;
import velox.embedded.SettingsStorage;

/**
 * Stores secret values in a password-protected keystore that is saved to the settings storage.<br>
 * The keystore password is kept in the Windows registry, or in {@link RegistryStorage} on other
 * systems. Values are passed in and out of the API as plain text.
 */
public class SecureKeyStore {
    /**
     * Used both to open the keystore and to protect each entry.
     */
    private final static String password;
    private static KeyStore keyStore;
    private static SettingsStorage storage;
    static {
        String _password = null;
        try {
            // Null means no password has been stored yet for this user.
            _password = loadSeed();
            if (_password == null) {
                // Two random longs in hex joined by a dot; for example, 31 and 160 would give
                // "1f.a0".
                _password =
                        String.format("%x.%x", SecureRandom.getInstanceStrong().nextLong(), SecureRandom.getInstanceStrong().nextLong());
                // Stored before use, so later runs read the same password and can open the saved
                // keystore.
                storeSeed(_password);
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        password = _password;
    }

    /**
     * Initializes the store from the given settings storage.
     */
    public static void initialize(SettingsStorage settings) {
        // Can succeed only once per process and only before any getValue or setValue call, since
        // those initialize the store themselves.
        if (keyStore != null) throw new IllegalStateException("Keystore already initialized");
        storage = settings;
        try {
            keyStore = KeyStore.getInstance("JCEKS");
            // Any exception while opening the saved bytes leaves an empty keystore, and the next
            // save overwrites the stored bytes with it.
            byte[] keyStoreBytes = settings.loadSettings("keys.db");
            try {
                ByteArrayInputStream is = new ByteArrayInputStream(keyStoreBytes);
                keyStore.load(is, password.toCharArray());
            } catch (Exception e) {
                Log.warn("Keystore not loaded, rebuilding...");
                keyStore = KeyStore.getInstance("JCEKS");
                keyStore.load(null, password.toCharArray());
            }
        } catch (IllegalArgumentException | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lazy setup for callers that never called initialize.
     */
    private static void ensureInitialized() {
        if (keyStore == null) {
            initialize(new FileSettingsStorage());
        }
    }

    private static void storeSeed(String seed) throws IllegalAccessException, InvocationTargetException {
        // On Windows the seed is kept in a registry value under the current user; elsewhere it
        // goes in RegistryStorage under the same value name.
        if (SystemUtils.IS_OS_WINDOWS) {
            long HKEY_CURRENT_USER = -2147483647L;
            WindowsRegistry.createKey(HKEY_CURRENT_USER, "Software\\Bookmap");
            WindowsRegistry.writeStringValue(HKEY_CURRENT_USER, "Software\\Bookmap", "c0f17a02-e4c1-4ceb-8cac-9ee77bf55023", seed);
        } else {
            RegistryStorage.set("c0f17a02-e4c1-4ceb-8cac-9ee77bf55023", seed);
        }
    }

    private static String loadSeed() throws IllegalAccessException, InvocationTargetException {
        if (SystemUtils.IS_OS_WINDOWS) {
            long HKEY_CURRENT_USER = -2147483647L;
            return WindowsRegistry.readStringValue(HKEY_CURRENT_USER, "Software\\Bookmap", "c0f17a02-e4c1-4ceb-8cac-9ee77bf55023");
        } else {
            return RegistryStorage.get("c0f17a02-e4c1-4ceb-8cac-9ee77bf55023");
        }
    }

    private static void saveKeyStore() {
        // Locks on the keystore so a store cannot interleave with the setEntry or deleteEntry
        // calls in setValue.
        synchronized (keyStore) {
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                keyStore.store(os, password.toCharArray());
                byte[] keyStoreBytes = os.toByteArray();
                storage.saveSettings("keys.db", keyStoreBytes);
            } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static String getValue(String name) {
        ensureInitialized();
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
            KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(password.toCharArray());
            // A missing name gives null; the read uses the same password that setValue used to
            // protect the entry.
            KeyStore.SecretKeyEntry e = (KeyStore.SecretKeyEntry) keyStore.getEntry(name, pp);
            if (e == null) {
                return null;
            }
            // The secret key holds the Base64 text as its PBE password chars, and decoding
            // reverses setValue: "X2FiYw==" decodes to "_abc", so "abc" is returned.
            KeySpec ks = factory.getKeySpec(e.getSecretKey(), PBEKeySpec.class);
            PBEKeySpec pbeks = (PBEKeySpec) ks;
            char[] keyChars = pbeks.getPassword();
            String base64 = new String(keyChars);
            byte[] bytes = Base64.getDecoder().decode(base64);

            return new String(bytes, "UTF-8").substring("_".length());
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | InvalidKeySpecException | UnsupportedEncodingException e1) {
            throw new RuntimeException(e1);
        }
    }

    public static void setValue(String name, String value) {
        ensureInitialized();
        try {
            synchronized (keyStore) {
                // A null value deletes the entry.
                if (value == null) {
                    keyStore.deleteEntry(name);
                } else {

                    // the "_" prefix is stripped again in getValue
                    byte[] bytes = ("_" + value).getBytes("UTF-8");
                    // Base64 keeps the chars ASCII, whatever the value contains.
                    String base64 = new String(Base64.getEncoder().encodeToString(bytes));
                    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
                    SecretKey generatedSecret = factory.generateSecret(new PBEKeySpec(base64.toCharArray()));
                    KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(password.toCharArray());
                    keyStore.setEntry(name, new KeyStore.SecretKeyEntry(generatedSecret), pp);
                }
                // Every change rewrites the whole keystore to storage.
                saveKeyStore();
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | KeyStoreException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
