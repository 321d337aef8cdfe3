package velox.bookmap;

/**
 * A source of recorded events that starts delivering them once its files are loaded.
 */
public interface ReplayLoader {

    void startLoading();
}
