/*
 * Receives notice that a file was registered, either as is or under an assigned key.
 */
package velox.bookmap;

import java.io.File;

public interface FileRegistrationCallback {
    void onFileRegistered(File file);
    void onFileRegisteredAs(File file, String assignedKey);
}
