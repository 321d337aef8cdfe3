/*
 * Receives create, delete, modify and change events for watched paths.
 */
package velox.bookmap;

import java.nio.file.Path;

public interface PathWatchListener {
    void onCreated(Path file);
    void onDeleted(Path file);
    void onModified(Path file);
    void onChanged(Path file);
}
