/*
 * Stages canvases, their shapes and view settings in generations. Shapes go from pending to ready
 * in promotePending, which publish runs on every registered canvas, and from ready to active in
 * commitRemovals. Canvases go from pendingCanvases into canvasesById in publish, with additions
 * and removals reported through the drain methods. Settings pass from next to pending in
 * commitSettings and to active in a hard publish. Canvas sets change under the canvasesById
 * monitor, settings under lock, and shape maps under each canvas's own monitor.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ObjectUtils;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory.ScreenSpaceCanvasType;

public class ScreenSpaceCanvasManager implements ScreenSpaceCanvasFactory {
  /**
   * Each canvas stages shapes in pending, ready and active maps with matching removal sets, and
   * each mutator sets the manager's changed flag.
   */
  public class ScreenCanvas implements ScreenSpaceCanvas, ShapeListener {
    private final long id = TimerFactory.IdSource();
    private final ScreenSpaceCanvasFactory.ScreenSpaceCanvasType type;
    private Map<Long, CanvasShape> activeShapes = new ConcurrentHashMap<>();
    private Set<Long> removedIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private Map<Long, CanvasShape> readyShapes = new ConcurrentHashMap<>();
    private Set<Long> pendingRemovedIds =  Collections.newSetFromMap(new ConcurrentHashMap<>());
    private Map<Long, CanvasShape> pendingShapes = new ConcurrentHashMap<>();

    public ScreenCanvas(ScreenSpaceCanvasType type) {
      this.type = type;
    }

    public void dispose() {
      synchronized (canvasesById) {
        synchronized (this) {
          // A canvas that was never published is simply dropped; otherwise its id waits for
          // publish.
          if (pendingCanvases.remove(id) == null) {
            pendingRemovalIds.add(id);
          }
        }
      }
    }

    public synchronized void addShape(CanvasShape shape) {
      long id = shape.getUniqueId();
      // A copy is staged and the canvas becomes the shape's listener, so later edits arrive
      // through onShapeChanged as fresh copies.
      pendingShapes.put(id, shape.copy());
      shape.setShapeListener(this);
      changed = true;
    }

    public synchronized void removeShape(CanvasShape shape) {
      long id = shape.getUniqueId();
      boolean wasPending = pendingShapes.remove(id) != null;
      // A shape added and removed before any promotion is just dropped with no removal queued,
      // while one already ready or active is queued.
      if (!wasPending || readyShapes.containsKey(id) || activeShapes.containsKey(id)) {
        pendingRemovedIds.add(id);
      }
      changed = true;
    }

    public synchronized void onShapeChanged(CanvasShape shape) {
      pendingShapes.put(shape.getUniqueId(), shape.copy());
      changed = true;
    }

    public long getUniqueId() {
      return id;
    }

    public ScreenSpaceCanvasType getType() {
      return type;
    }

    public synchronized void promotePending() {
      // An id that is still only in ready is dropped there; otherwise it goes to removedIds for
      // commitRemovals. putAll runs afterwards, so a shape removed and re-added in one round stays
      // in ready with its new copy.
      for (Long id : pendingRemovedIds) {
        if (readyShapes.remove(id) == null) {
          removedIds.add(id);
        }
      }
      pendingRemovedIds.clear();
      readyShapes.putAll(pendingShapes);
      pendingShapes.clear();
    }

    /**
     * Runs without synchronization; it calls getReadOnlyOpenglRepresentation on each pending
     * icon's image and discards the result.
     */
    private void loadIcons() {
      for (CanvasShape shape : pendingShapes.values()) {
        if (shape instanceof CanvasIcon) {
          CanvasIcon icon = (CanvasIcon) shape;
          icon.getImage().getReadOnlyOpenglRepresentation();
        }
      }
    }

    public synchronized void commitRemovals() {
      for (Long id : removedIds) {
        CanvasShape removed = activeShapes.remove(id);
        // Each id in removedIds must be in activeShapes, or requireNonNull throws.
        Objects.requireNonNull(removed);
      }
      removedIds.clear();
      activeShapes.putAll(readyShapes);
      readyShapes.clear();
    }

    /**
     * This getter and the next two hand out the live collections.
     */
    public Set<Long> getRemovedIds() {
      return removedIds;
    }

    public Map<Long, CanvasShape> getReadyShapes() {
      return readyShapes;
    }

    public Map<Long, CanvasShape> getActiveShapes() {
      return activeShapes;
    }
  }

  private CanvasSettings activeSettings;
  private CanvasSettings pendingSettings;
  private CanvasSettings nextSettings;
  private Object lock = new Object();
  private Set<Long> addedIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
  private Map<Long, ScreenCanvas> removedCanvases = new ConcurrentHashMap<>();
  private Map<Long, ScreenCanvas> canvasesById = new ConcurrentHashMap<>();
  private HashMap<Long, ScreenCanvas> pendingCanvases = new HashMap<>();
  private HashSet<Long> pendingRemovalIds = new HashSet<>();
  /**
   * Written under each canvas's monitor rather than lock, and volatile so that isChanged sees
   * those writes; it is cleared only in publish.
   */
  private volatile boolean changed = false;

  public ScreenSpaceCanvasManager() {
  }

  @Override
  public ScreenSpaceCanvas createCanvas(ScreenSpaceCanvasType type) {
    ScreenCanvas canvas;
    synchronized(canvasesById) {
      canvas = new ScreenCanvas(type);
      long id = canvas.getUniqueId();
      pendingCanvases.put(id, canvas);
    }
    return canvas;
  }

  public boolean hasActiveSettings() {
    synchronized (lock) {
      return nextSettings != null;
    }
  }

  public boolean isChanged() {
    synchronized (lock) {
      return changed;
    }
  }

  public void setSettings(CanvasSettings settings) {
    synchronized (lock) {
      // Compared against the pending settings if any, else the active ones; with neither stored,
      // any settings count as changed.
      CanvasSettings previous = ObjectUtils.firstNonNull(pendingSettings, activeSettings);
      boolean changed = settingsChanged(previous, settings);
      if (changed) {
        nextSettings = settings;
      } else {
        nextSettings = null;
      }
    }
  }

  public void commitSettings() {
    synchronized(lock) {
      // Throws unless the last setSettings found a change, which hasActiveSettings reports.
      pendingSettings = Objects.requireNonNull(nextSettings);
      nextSettings = null;
    }
  }

  public void renderIcons() {
    for (ScreenCanvas canvas : canvasesById.values()) {
      canvas.loadIcons();
    }
  }

  public void publish(boolean hardEnough) {
    if (hardEnough) {
      synchronized (lock) {
        // With hardEnough true, commitSettings must have run since the last hard publish, or
        // requireNonNull throws.
        activeSettings = Objects.requireNonNull(pendingSettings);
        pendingSettings = null;
      }
    }
    synchronized (canvasesById) {
      // Each queued id must be registered, and the removed canvas is kept in removedCanvases until
      // drainRemovedCanvases.
      for (Long id : pendingRemovalIds) {
        ScreenCanvas removed = canvasesById.remove(id);
        Objects.requireNonNull(removed);
        removedCanvases.put(id, removed);
      }
      pendingRemovalIds.clear();
      for (Map.Entry<Long, ScreenCanvas> entry : pendingCanvases.entrySet()) {
        addedIds.add(entry.getKey());
        canvasesById.put(entry.getKey(), entry.getValue());
      }
      pendingCanvases.clear();
      changed = false;

      // Promotion covers newly added canvases too and runs while canvasesById is held, matching
      // the lock order in dispose.
      for (ScreenCanvas canvas : canvasesById.values()) {
        canvas.promotePending();
      }
    }
  }

  public Map<Long, ScreenCanvas> getCanvases() {
    return canvasesById;
  }

  public Map<Long, ScreenCanvas> drainRemovedCanvases() {
    HashMap<Long, ScreenCanvas> result;
    synchronized (canvasesById) {
      // The copy and the clear share the lock that publish uses, so publish cannot add an entry
      // between them.
      result = new HashMap<>(removedCanvases);
      removedCanvases.clear();
    }
    return result;
  }

  public List<Long> drainAddedIds() {
    ArrayList<Long> result;
    synchronized (canvasesById) {
      result = new ArrayList<>(addedIds);
      addedIds.clear();
    }
    return result;
  }

  public CanvasSettings getActiveSettings() {
    return activeSettings;
  }

  public CanvasSettings getPendingSettings() {
    return pendingSettings;
  }

  private boolean settingsChanged(CanvasSettings before, CanvasSettings after) {
    if (before == null) {
      return true;
    }
    // Only these twelve layout fields are compared, each with !=.
    return before.heatmapPriceBottom != after.heatmapPriceBottom ||
        before.heatmapPriceHeight != after.heatmapPriceHeight ||
        before.heatmapTimeLeft != after.heatmapTimeLeft ||
        before.heatmapActiveTimeWidth != after.heatmapActiveTimeWidth ||
        before.heatmapFullTimeWidth != after.heatmapFullTimeWidth ||
        before.heatmapPixelsLeft != after.heatmapPixelsLeft ||
        before.heatmapPixelsBottom != after.heatmapPixelsBottom ||
        before.heatmapPixelsHeight != after.heatmapPixelsHeight ||
        before.heatmapActivePixelsWidth != after.heatmapActivePixelsWidth ||
        before.heatmapFullPixelsWidth != after.heatmapFullPixelsWidth ||
        before.rightOfTimelineLeft != after.rightOfTimelineLeft ||
        before.rightOfTimelineWidth != after.rightOfTimelineWidth;
  }

  public Object getLock() {
    return lock;
  }

  public static CanvasManager select(ScreenSpaceCanvasType type, CanvasManager selected, CanvasManager other) {
    // FULL_WINDOW gets selected, and every other type gets other.
    return (type == ScreenSpaceCanvasType.FULL_WINDOW) ? selected : other;
  }
}
