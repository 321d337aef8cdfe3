/*
 * Lists the settings versions accepted besides the current one, and checks membership by linear
 * scan.
 */
package velox.bookmap;

public class CompatibleVersions {
    static final int[] versions = {6, 5, 4};

    public static boolean isSupportedVersion(int version) {
        for (int i : versions) {
            if (i == version) {
                return true;
            }
        }
        return false;
    }
}
