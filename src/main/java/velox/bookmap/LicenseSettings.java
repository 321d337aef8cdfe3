package velox.bookmap;

/**
 * License terms kept for the modules: written by LicenseActivation after a successful activation,
 * denying until then.
 */
public final class LicenseSettings {
    public static volatile boolean recordingEnabled = false;
    public static volatile boolean plaintextReplay = false;
    public static volatile boolean quantEnabled = false;
    public static volatile boolean teasersEnabled = false;
    public static volatile boolean nanotickEnabled = false;
    public static volatile String licenseKey = null;

    private LicenseSettings() {
    }
}
