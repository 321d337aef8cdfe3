package velox.updater.mac;

/**
 * The update server's answer about the newest macOS build, read from JSON.
 */
public class NewerVersionResponse {

    private String version;

    public String getVersion() {
        return version;
    }
}
