package velox.common.utils.mac;

import velox.api.layer1.annotations.DontObfuscate;

/**
 * JNI binds native methods by class and method name. The format argument takes one of the
 * IMAGE_FORMAT constants.
 */
@DontObfuscate
public class WindowCapture {
    
    public static final int IMAGE_FORMAT_PNG = 1;
    public static final int IMAGE_FORMAT_JPEG = 2;
    public static final int IMAGE_FORMAT_TIFF = 3;
        
    // Get info about windows belonging to specified process ID
    public native static WindowInfo[] findWindowsForPID(int pid);

    // gets snapshot image data for specified window
    public native static byte[] getWindowSnapshotData(int windowNumber, int format);
        
}
