/*
 * Every public call opens a key handle and makes one native registry call through reflection. The
 * handle is closed afterwards, in a finally block for reads and writes. Key paths, value names and
 * values are passed as zero-terminated UTF-8 byte arrays, and read values have that terminator
 * removed. Error codes that come back are turned into IllegalArgumentException.
 */
package velox.bookmap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * String values under a Windows registry root (HKEY_CURRENT_USER is -2147483647L), reached through
 * the registry calls of the JDK's Windows preferences. Only on Windows; elsewhere every call throws
 * IllegalStateException.
 */
public class WindowsRegistry {

    /**
     * Windows access masks: read-only for queries, full access for writes.
     */
    private static final int KEY_READ = 0x20019;
    private static final int KEY_ALL_ACCESS = 0xf003f;

    /**
     * The method is looked up again on each call. Any reflective failure, including a missing
     * class or an access check refusing setAccessible, becomes IllegalStateException.
     */
    private static Method method(String name, Class<?>... types) {
        try {
            Class<?> prefs = Class.forName("java.util.prefs.WindowsPreferences");
            Method m = prefs.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("Windows registry is not available", e);
        }
    }

    /**
     * Appends one zero byte as a terminator, e.g. "ab" becomes three bytes.
     */
    private static byte[] cstr(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }

    private static long open(long hkey, String key, int access) throws IllegalAccessException, InvocationTargetException {
        // The native call returns the handle at index 0 and an error code at index 1, where 0
        // means success.
        long[] handle = (long[]) method("WindowsRegOpenKey", long.class, byte[].class, int.class)
                .invoke(null, hkey, cstr(key), access);
        if (handle[1] != 0) {
            throw new IllegalArgumentException("Can't open registry key " + key + ", error " + handle[1]);
        }
        return handle[0];
    }

    private static void close(long handle) throws IllegalAccessException, InvocationTargetException {
        method("WindowsRegCloseKey", long.class).invoke(null, handle);
    }

    public static void createKey(long hkey, String key) throws IllegalAccessException, InvocationTargetException {
        long[] handle = (long[]) method("WindowsRegCreateKeyEx", long.class, byte[].class).invoke(null, hkey, cstr(key));
        if (handle[1] != 0) {
            throw new IllegalArgumentException("Can't create registry key " + key + ", error " + handle[1]);
        }
        // The new or existing key's handle is closed at once; createKey only makes sure the key
        // exists.
        close(handle[0]);
    }

    public static void writeStringValue(long hkey, String key, String name, String value)
            throws IllegalAccessException, InvocationTargetException {
        long handle = open(hkey, key, KEY_ALL_ACCESS);
        try {
            method("WindowsRegSetValueEx", long.class, byte[].class, byte[].class).invoke(null, handle, cstr(name),
                    cstr(value));
        } finally {
            // The handle is released even when setting the value throws.
            close(handle);
        }
    }

    /**
     * Null when the value is missing.
     */
    public static String readStringValue(long hkey, String key, String name)
            throws IllegalAccessException, InvocationTargetException {
        long handle = open(hkey, key, KEY_READ);
        try {
            byte[] value = (byte[]) method("WindowsRegQueryValueEx", long.class, byte[].class).invoke(null, handle,
                    cstr(name));
            // The returned bytes end with the terminator, so the last byte is dropped before
            // decoding.
            return value == null ? null : new String(value, 0, value.length - 1, StandardCharsets.UTF_8);
        } finally {
            close(handle);
        }
    }
}
