/*
 * Decides when a column resets. update first fires any manual reset flagged in the settings. Then,
 * if scheduling is on and time has passed the next boundary, it fires a reset of both sides and
 * moves the boundary on to the next multiple of the period.
 */
package velox.bookmap;

import java.util.concurrent.TimeUnit;

import velox.config.beans.ColumnResetSettings;

public class ColumnResetTimer {
  
  public interface ResetListener{
    void onReset(boolean fireListeners, boolean resetBid, boolean resetAsk);
    long getTimeNs();
  }
  
  private boolean enabled;
  private long nextResetNs;
  
  private long resetPeriodNs;
  
  private final ColumnResetSettings settings;
  private final ResetListener listener;
  
  public ColumnResetTimer(ResetListener listener, ColumnResetSettings settings) {
    this.listener = listener;
    this.settings = settings;
    // Read once here; later changes to the setting do not affect this timer.
    enabled = settings.isTurnedOn();
    switch (settings.getResetType()) {
    case AT:
      resetPeriodNs = TimeUnit.DAYS.toNanos(1);
      break;
    case EVERY:
      resetPeriodNs = settings.getResetPeriodNs();
      break;
    case SESSION_START:
      // use daily reset period
      resetPeriodNs = TimeUnit.DAYS.toNanos(1);
      break;
    default:
      throw new RuntimeException("unknown ResetType");
    }
    // The first boundary is one period after the last manual reset.
    nextResetNs = settings.getLastManualResetTimeAsk(listener.getTimeNs(), false) + resetPeriodNs;
  }
  
  private void fireReset(boolean resetTime, boolean resetBid, boolean resetAsk) {
    listener.onReset(resetTime, resetBid, resetAsk);
  }
  
  private void checkPendingReset() {
    boolean resetBid = settings.getIsPendingResetNowBid();
    boolean resetAsk = settings.getIsPendingResetNowAsk();
    
    if (resetAsk || resetBid) {
      // Flags are cleared before firing, so a flag set during onReset survives to the next update.
      settings.setIsPendingResetNowAsk(false);
      settings.setIsPendingResetNowBid(false);
      fireReset(true, resetBid, resetAsk);
    }
  }
  
  public void update(long time) {
    checkPendingReset();
    if (enabled){
      if(time > nextResetNs) {
        // Example: period 100 and time 250 give a next boundary of 300. A zero period sets it to
        // 0, so each later positive time fires again.
        nextResetNs = (resetPeriodNs == 0) ? 0 : ((time / resetPeriodNs) + 1) * resetPeriodNs;
        fireReset(false, true, true);
      }
    }
  }
}
