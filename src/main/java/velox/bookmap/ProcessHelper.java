package velox.bookmap;

public final class ProcessHelper {

    private ProcessHelper() {
    }

    /**
     * Operating system id of this process.
     */
    public static int getCurrentPid() {
        return (int) ProcessHandle.current().pid();
    }
}
