package velox.bookmap;

import java.io.File;

/**
 * Questions a feed reader sends up to the replay provider, which asks the user on the event
 * thread and sets the answer as the request's result.
 */
public class ReplayRequests {

    public static class Request<T> {
        private volatile T result;

        public void setResult(T result) {
            this.result = result;
        }

        public T getResult() {
            return result;
        }
    }

    /**
     * The folder of the licence a feed format needs; invalidLicense when the last one failed.
     */
    public static class LicenseRequest extends Request<File> {
        public final boolean invalidLicense;

        public LicenseRequest(boolean invalidLicense) {
            this.invalidLicense = invalidLicense;
        }
    }

    /**
     * A file chosen by the user, null if none.
     */
    public static class FileRequest extends Request<File> {
        public final String title;
        public final String fileName;

        public FileRequest(String title, String fileName) {
            this.title = title;
            this.fileName = fileName;
        }
    }

    /**
     * Whether the packed source was extracted to target.
     */
    public static class UnpackRequest extends Request<Boolean> {
        public final File source;
        public final File target;

        public UnpackRequest(File source, File target) {
            this.source = source;
            this.target = target;
        }
    }
}
