/*
 * Coordinates the main and bottom charts of one chart panel through a Swing timer. Each tick calls
 * every registered RepaintListener, retunes the timer's delay between AppConfig.activeSpeed and
 * coveredSpeed, and pushes the main chart's hover event to the ChartDragger. The timer runs only
 * while listeners exist: the first addition starts it and removing the last stops it. The hub also
 * records the panel size and a replaceable ViewState, pauses or resumes both charts together, and
 * guards the updating flag with a lock it hands out. Several queries return 0 or false until
 * setMainChart has been called.
 */
package velox.bookmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.Timer;

public class ChartsHub {
  private Timer repaintTimer;

  public interface RepaintListener {
    void repaint();
    boolean isFinished();
  }

  public static class ViewState {
    public long offset = 0;
    public long scale = 1;
    public long time;
    public int count;
    public float minValue;
    public float maxValue;
    public int level;
    public boolean visible;
  }

  private ChartDragger dataModel = new ChartDragger();

  private BookMapChart mainChart;
  private BottomChart bottomChart;

  private ArrayList<RepaintListener> repaintListeners = new ArrayList<>();

  private int width;
  private int height;
  /**
   * Starts with offset 0 and scale 1; setViewState replaces the whole object rather than copying
   * into it.
   */
  private ViewState viewState = new ViewState();

  private volatile boolean suspended = false;

  private ChartPanel context;

  private volatile boolean updating = false;
  private Object lock = new Object();

  public ChartsHub(ChartPanel chartPanel) {
    context = chartPanel;

    repaintTimer = new Timer(AppConfig.activeSpeed, new ActionListener() {
      // Remembers the last delay given to the timer, so setDelay runs only when the chosen rate
      // changes.
      int lastDelay = 0;

      @Override
      public void actionPerformed(ActionEvent e) {
        boolean finished = true;
        // The list lock is held for the whole pass, so listeners added or removed from other
        // threads wait until every repaint has run. The tick itself runs on the Swing event
        // thread.
        synchronized (repaintListeners) {
          for (RepaintListener repaintListener : repaintListeners) {
            repaintListener.repaint();
            if (!repaintListener.isFinished()) {
              finished = false;
            }
          }
        }
        // Unfinished repaints on a visible chart (or presentation mode) use the fast rate
        final int d = (finished == false && mainChart != null && mainChart.getGlPanel().isShowing() || AppConfig.presentationMode) ? AppConfig.activeSpeed
            : AppConfig.coveredSpeed;
        if (d != lastDelay) {
          repaintTimer.setDelay(d);
          lastDelay = d;
        }

        // While the option flag is on, each tick refreshes the dragger's cursor from the latest
        // hover event.
        if (mainChart != null && FeatureFlags.ChartOptionsFlags.enabled
            && mainChart.getHoverEvent() != null) {
          dataModel.refreshCursor(mainChart.getHoverEvent());
        }
      }
    });
  }

  public void removeRepaintListener(RepaintListener listener) {
    synchronized (repaintListeners) {
      repaintListeners.remove(listener);
      if (repaintListeners.isEmpty()) {
        repaintTimer.stop();
      }
    }
  }

  public void addRepaintListener(RepaintListener listener) {
    synchronized (repaintListeners) {
      // BookMapCanvas listeners go to the front, so they repaint before the others on each tick.
      if (listener instanceof BookMapCanvas) {
        repaintListeners.add(0, listener);
      } else {
        repaintListeners.add(listener);
      }
      if (repaintListeners.size() == 1) {
        repaintTimer.start();
      }
    }
  }

  public void setMainChart(BookMapChart mainChart) {
    this.mainChart = mainChart;
    dataModel.setPanel(mainChart);
  }

  public void setBottomChart(BottomChart bottomChart) {
    this.bottomChart = bottomChart;
    dataModel.setCallback(bottomChart);
  }

  public PixelRange getViewport() {
    // Throws NullPointerException with this message if called before setMainChart.
    Objects.requireNonNull(mainChart, "Main chart not initialized");
    return mainChart.getPixelRange();
  }

  public void setSize(int width, int height) {
    // Only a real change in size triggers a bottom chart repaint; repeated calls with the same
    // size do nothing.
    if (width != this.width || height != this.height) {
      this.width = width;
      this.height = height;
      if (bottomChart != null) {
        bottomChart.requestRepaint();
      }
    }
  }

  public int getMainChartIndex() {
    if (mainChart == null) {
      return 0;
    }
    return (int) mainChart.getCurrentTimeColumn();
  }

  public float timeToFraction(long time) {
    if (mainChart == null) {
      return 0;
    }
    // The offset of time within the current time column's pixel: column time 1000, 100 per pixel
    // and time 1050 give 0.5. Times outside that pixel clamp to 0 or 1.
    final float r = (float) (time - mainChart.getTimeAtColumn(getMainChartIndex()))
        / mainChart.getTimePerPixel();
    return Math.min(Math.max(r, 0), 1);
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public void repaintBottomChart() {
    if (bottomChart != null) {
      bottomChart.requestRepaint();
    }
  }

  public void setSuspended(boolean value) {
    this.suspended = value;
  }

  public boolean isSuspended() {
    return suspended;
  }

  public ViewState getViewState() {
    return viewState;
  }

  public void setViewState(ViewState viewState) {
    this.viewState = viewState;
  }

  public boolean isMainChartReady() {
    if (mainChart != null) {
      return mainChart.isChartReady();
    }

    return false;
  }

  public boolean isDataConnected() {
    return context.getTradePanel().isDataTooltipOn();
  }

  public int getMainChartSize() {
    return mainChart == null ? 0 : mainChart.getHeatmapWidth();
  }

  public void refreshCharts() {
    if (mainChart != null) {
      mainChart.requestUpdate();
    }
    if (bottomChart != null) {
      bottomChart.reload();
    }
  }

  public void setUpdating(boolean value) {
    // Writers take the lock, while isUpdating reads the volatile field without it. Callers that
    // need the flag to stay steady across several steps can synchronize on getLock.
    synchronized (lock) {
      updating = value;
    }
  }

  public boolean isUpdating() {
    return updating;
  }

  public Object getLock() {
    return lock;
  }

  private void applyActiveState(CanvasChart chart, boolean active) {
    if (chart != null) {
      // Active is the fixed (drag) mode of BookMapChart.setFixedMode, in which the charts are paused.
      if (active) {
        chart.pause();
      } else {
        chart.resume();
      }
    }
  }

  /**
   * True pauses both charts and false resumes them; a chart that is not yet set is skipped.
   */
  public void setActive(boolean visibility) {
    applyActiveState(mainChart, visibility);
    applyActiveState(bottomChart, visibility);
  }

  public ChartDragger getDataModel() {
    return dataModel;
  }

  public void setMainChartEnabled(boolean value) {
    // Requires setMainChart first; with no main chart this throws NullPointerException.
    mainChart.setEnabled(value);
  }

}
