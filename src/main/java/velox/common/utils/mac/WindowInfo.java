/*
 * Plain data record for one window as returned by WindowCapture.findWindowsForPID: number, title,
 * owner name and process ID, on-screen flag and size.
 */
package velox.common.utils.mac;

import velox.api.layer1.annotations.DontObfuscate;

@DontObfuscate
public class WindowInfo {
        
        public int windowNumber;
        public String title;
        public String ownerName;
        
        public int ownerPID;
        
        public boolean isOnScreen;
        
        public int width;
        public int height;
        
        

}
