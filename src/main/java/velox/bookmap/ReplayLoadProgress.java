package velox.bookmap;

/**
 * Options and state of one file load. With ignoreErrors, a file cut short yields the records read
 * before the damage instead of failing.
 */
public class ReplayLoadProgress {

    private boolean ignoreErrors = false;

    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }
}
