/*
 * Maps names to canvas managers and carries an active flag that starts true and can only be
 * cleared.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

public class CanvasRegistry {
  private Map<String, ScreenSpaceCanvasManager> canvases = new HashMap<>();
  private boolean active = true;

  public void deactivate() {
    active = false;
  }

  public boolean isActive() {
    return active;
  }

  /**
   * A name already present gets a new manager in its place, and getCanvas returns null for unknown
   * names.
   */
  public ScreenSpaceCanvasManager addCanvas(String name) {
    ScreenSpaceCanvasManager canvas = new ScreenSpaceCanvasManager();
    canvases.put(name, canvas);
    return canvas;
  }

  public ScreenSpaceCanvasManager getCanvas(String name) {
    return canvases.get(name);
  }

  public Map<String, ScreenSpaceCanvasManager> getCanvases() {
    return canvases;
  }
}
