package velox.bookmap;

/**
 * Facts about the running process that native loading and file storage depend on.
 */
public class Platform {
    /**
     * True in a 64-bit JVM, where the x64 native libraries are loaded.
     */
    public static final boolean is64Bit = "64".equals(System.getProperty("sun.arch.data.model"))
            || System.getProperty("os.arch", "").contains("64");
    /**
     * Memory mapped files need the address space of a 64-bit process; MappedFile refuses to open in
     * a 32-bit one.
     */
    public static boolean mmfEnabled = is64Bit;
}
