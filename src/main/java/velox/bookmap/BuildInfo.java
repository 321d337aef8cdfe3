package velox.bookmap;

/**
 * Facts of this build.
 */
public class BuildInfo {

    /**
     * Set in development builds, which lift the replay speed cap.
     */
    public static boolean debugBuild = false;
}
