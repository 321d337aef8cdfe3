/*
 * Keeps the crosshair of one window's main and bottom charts in step with the other windows of a
 * WindowSyncGroup. setArea stores the hovered time and level for the chart it came from, clears
 * the other chart's level and notifies both listeners. When active, it broadcasts the point so the
 * other members show it as OTHER_WINDOW. A lock freezes the position and is itself broadcast to
 * the group. The instance joins the group on construction and leaves it only through unregister.
 */
package velox.bookmap;

import javax.swing.KeyStroke;

public class CrosshairLink {
  public interface PositionListener {
    void onPositionChanged(long time, int level);

    void onActiveChanged(boolean active);
  }

  public enum ChartArea {
    MAIN,
    BOTTOM,
    OTHER_WINDOW
  }

  private final WindowSyncGroup group;

  private CrosshairApi mainHandle;
  private CrosshairApi bottomHandle;

  private PositionListener mainListener;
  private PositionListener bottomListener;

  /**
   * A value of -1 means no position: setActive resets all three, and notifyPosition passes them on
   * unchanged.
   */
  private long lastTime = -1;
  private int mainLevel = -1;
  private int bottomLevel = -1;
  private boolean locked = false;
  private ChartArea area;
  /**
   * Holds the last area that had a real time or level, kept so that locking can re-apply it; the
   * -1 pair from setAreaDefault does not overwrite it.
   */
  private long areaTime;
  private int areaLevel;
  private boolean active = false;

  public CrosshairLink(WindowSyncGroup group) {
    this.group = group;
    group.register(this);
  }

  public void bindMain(CrosshairApi mainHandle, PositionListener listener) {
    this.mainHandle = mainHandle;
    this.mainListener = listener;
    // Each bind re-reads the global crosshair setting, which also clears the position and any
    // lock.
    setActive(SettingsManager.getInstance().getGeneralSettings().getIsCrosshairOn().booleanValue());
  }

  public void bindBottom(CrosshairApi bottomHandle, PositionListener listener) {
    this.bottomHandle = bottomHandle;
    this.bottomListener = listener;
    setActive(SettingsManager.getInstance().getGeneralSettings().getIsCrosshairOn().booleanValue());
  }

  public void setActive(boolean active) {
    this.active = active;

    lastTime = -1;
    mainLevel = -1;
    bottomLevel = -1;
    if (isLocked()) {
      setLocked(false, false);
    }

    notifyActive(active);
    notifyPosition();
  }

  public synchronized void setAreaDefault(ChartArea area) {
    setArea(area, -1, -1);
  }

  public synchronized void setArea(ChartArea area, long time, int level) {
    // Updates are ignored while locked or while no area has been set yet, and this is what keeps a
    // locked crosshair still.
    if (locked || area == null) {
      return;
    }

    if (time != -1 || level != -1) {
      this.area = area;
      this.areaTime = time;
      this.areaLevel = level;
    }

    if (area == ChartArea.OTHER_WINDOW) {
      // A position from another window always shows the crosshair, even if this window has it
      // switched off.
      notifyActive(true);
    } else {
      notifyActive(active);
    }

    lastTime = time;

    switch (area) {
      case MAIN:
        mainLevel = level;
        bottomLevel = -1;
        break;
      case BOTTOM:
        mainLevel = -1;
        bottomLevel = level;
        break;
      case OTHER_WINDOW:
        mainLevel = -1;
        bottomLevel = -1;
        break;
      default:
        throw new IllegalArgumentException("Chart type " + area + " unknown");
    }

    notifyPosition();

    // Points received from other windows are not rebroadcast, which stops them bouncing around the
    // group.
    if (active && area != ChartArea.OTHER_WINDOW) {
      group.broadcastPosition(this, time, level);
    }
  }

  private void notifyActive(boolean value) {
    if (mainHandle != null) {
      mainListener.onActiveChanged(value);
    }
    if (bottomHandle != null) {
      bottomListener.onActiveChanged(value);
    }
  }

  private void notifyPosition() {
    if (mainListener != null) {
      mainListener.onPositionChanged(lastTime, mainLevel);
    }
    if (bottomListener != null) {
      bottomListener.onPositionChanged(lastTime, bottomLevel);
    }
  }

  public void unregister() {
    group.unregister(this);
  }

  public void toggleLock() {
    setLocked(false, !locked);
  }

  public void setLocked(boolean fromGroup, boolean locked) {
    if (this.locked != locked) {
      // setArea runs before the flag changes, so when locking, the saved area, time and level are
      // applied while setArea still accepts them.
      setArea(area, areaTime, areaLevel);

      this.locked = locked;
      // Changes that arrive from the group are not broadcast again, so one toggle reaches each
      // other window once.
      if (!fromGroup) {
        group.broadcastLock(this, locked);
      }
    }
  }

  public boolean isLocked() {
    return locked;
  }

  public void registerHotkey(BookmapGlPanel panel) {
    HotkeyManager.register("CROSSHAIR LOCK TOGGLE", panel.getFrame(), new KeyBinding(HotkeyManager.keyL,
                                                                                     new KeyAction() {
                                                                                       @Override
                                                                                       public void onAction(KeyBinding keyBinding,
                                                                                                            KeyStroke keyStroke) {
                                                                                         toggleLock();
                                                                                       }
                                                                                     }));
  }
}
