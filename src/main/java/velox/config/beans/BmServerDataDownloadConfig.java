package velox.config.beans;

/**
 * Settings of data downloads from the vendor's data server. Kept out of serialization by
 * BookMapSettings; the server itself is not reachable from this build.
 */
public class BmServerDataDownloadConfig {
}
