package velox.bookmap;

import java.io.File;

/**
 * Persistence for a store that may target either a single file or a directory.
 */
public interface FileStore {

    /**
     * Saves store on drive.
     *
     * @param file
     *            storage file, or directory
     * @param isDirectory
     *            is target a directory
     */
    void save(File file, boolean isDirectory);

    /**
     * Loads store from file
     *
     * @param file
     *            same as in #save(…) method
     */
    void load(File file);

    /**
     * @param target
     *            storage file, or directory
     * @param mask
     *            some string used for different files, i.e. for saving line styles there
     *            could be used "line" mask
     */
    void saveAs(File target, String mask);
}
