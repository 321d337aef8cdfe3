/*
 * Holds the crosshair links of all windows and relays one link's position or lock change to every
 * other member, skipping the sender. Each broadcast holds the list's own lock while iterating,
 * because the synchronized wrapper guards only single calls.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WindowSyncGroup {
  private List<CrosshairLink> windows = Collections.synchronizedList(new ArrayList<>());

  public void register(CrosshairLink window) {
    windows.add(window);
  }

  public void unregister(CrosshairLink window) {
    windows.remove(window);
  }

  public void broadcastPosition(CrosshairLink source, long time, int level) {
    synchronized (windows) {
      for (CrosshairLink window : windows) {
        if (window != source) {
          window.setArea(CrosshairLink.ChartArea.OTHER_WINDOW, time, level);
        }
      }
    }
  }

  public void broadcastLock(CrosshairLink sender, boolean b) {
    synchronized (windows) {
      for (CrosshairLink window : windows) {
        if (window != sender) {
          window.setLocked(true, b);
        }
      }
    }
  }
}
