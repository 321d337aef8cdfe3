/*
 * Turns order trackers into drawing data for a plot layer. For each tracker from activityIndex
 * onward it builds a polyline of heatmap columns and price rows, and it adds a typed marker point
 * for each placed, cancelled, executed or replaced event. Results go into lists that are turned
 * into arrays and passed to plot.setData in one call; the k-th coordinate, side, dash and hover
 * entries describe the same tracker. The trackers list stays locked for the whole pass, each
 * tracker's events are locked while read, and unknown leading prices are filled in place.
 */
package velox.bookmap;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.data.OrderType;
import velox.common.Utils;
import velox.common.Utils.OrderTracker;
import velox.common.Utils.OrderTracker.OrderEventType;
import velox.common.Utils.OrderTracker.OrderTrackedEvent;
import velox.config.beans.TradingSettings;

public class OrderMarkerPainter {
  
  /**
   * Width of the cancel icon, loaded once for the class; a cancelled event moves its line point
   * left by half of it so the line ends at the marker.
   */
  private static final int markerWidth = new OrderIconCache().cancelIcon(true).getWidth();
  private final DataLayer plot;
  
  private boolean hideBuyOrders = false;
  private boolean hideSellOrders = false;
  
  /**
   * Five seconds in nanoseconds, compared with event times in isRecent.
   */
  private static final long RECENT_WINDOW = TimeUnit.SECONDS.toNanos(5);
  
  
  public OrderMarkerPainter(DataLayer plot) {
    this.plot = plot;
  }
  
  public DataLayer getPlot() {
    return plot;
  }

  public void buildMarkers(BookMapChart bookMapChart, ArrayList<OrderTracker> trackers, int activityIndex, BookSampler sampler, 
      TradingSettings settings, MouseEvent e) {
    plot.setLineWidth(2);
    
    ArrayList<int []> markerCoords = new ArrayList<int[]>();
    ArrayList<int []> markerPricesTicks = new ArrayList<int[]>();
    
    // Marker lists run in parallel: entry k of types, cancelX and cancelY is one marker, with no
    // link to which tracker produced it.
    ArrayList<Integer> types = new ArrayList<>();
    ArrayList<Integer> cancelX = new ArrayList<>();
    ArrayList<Integer> cancelY = new ArrayList<>();
    // These lists get one entry per drawn tracker, in step with markerCoords.
    ArrayList<Boolean> isBuy = new ArrayList<>();
    ArrayList<Integer> dash = new ArrayList<>();
    ArrayList<Boolean> hover = new ArrayList<>();

    synchronized (trackers) {
      for (int i = activityIndex; i<trackers.size(); i++) {
        OrderTracker tracker = trackers.get(i);
        synchronized (tracker.events) {
          // A tracker for which isHidden returns true is skipped once its last event is more than
          // RECENT_WINDOW older than the current time. A recent one is drawn only during the first
          // 150 ms of each 300 ms of wall-clock time, so it blinks.
          if (isHidden(tracker) ) {
            if (!isRecent(tracker, bookMapChart.getCurrentTime())) {
              continue;
            } 
            else {
              if (System.currentTimeMillis()% 300 > 150) 
                continue;
            }
          }
          
          // events recorded before the price was known take the first known price
          double unsetPrice = -2147483648;
          if ( Math.abs(tracker.events.get(0).getPrice() - unsetPrice) < 1) {
            
            for (int k=1; k < tracker.events.size(); k++) {
              OrderTrackedEvent e2 =  tracker.events.get(k);
              if (Math.abs(e2.getPrice() - unsetPrice) > 1) {
                for (int x=0; x <= k; x++) {
                  tracker.events.get(x).setPrice(e2.getPrice());
                }
                break;
              }
            }
          }
          
          long startTime = sampler.getStartTime();
          // The right edge lies two sample intervals past the earlier of the chart's current time
          // and end time.
          long endTime = Math.min(bookMapChart.getCurrentTime(), bookMapChart.getEndTime()) + sampler.sampleInterval * 2;
          
          if (tracker.events.get(0).getTime() <= endTime) {
            // A tracker counts if its first event is at or before that edge and it either ends at
            // or after the sampler start or is still live.
            if (tracker.getLastTime() >= startTime || tracker.isLive()) {
              int l = tracker.events.size();
              if (l == 0)
                continue;

              // Each state is drawn only while its matching setting is on; a tracker in none of
              // these states is skipped.
              boolean shouldShow = (tracker.isLive() && settings.isWorkingOrdersConsiderIsEnabled()) ||
                  (tracker.isCancelled() && settings.isCancelledOrders()) ||
                  (tracker.isFilled() && settings.isExecutedOrdersConsiderIsEnabled());

              if (!shouldShow)
                continue;
              boolean hasExecutions = false;
              
              ArrayList<Integer> xPos = new ArrayList<Integer>();
              ArrayList<Integer> yPos = new ArrayList<Integer>();
              
              double lastValidPrice = Double.NaN;
              
              // if price is changed without our awareness at least source line will be positioned at initial order ticksPrice
              int linePriceTicks = sampler.referenceIndex - Utils.scale(tracker.events.get(0).getPrice(), sampler.tickSize);

              for (int idx = 0; idx<l; idx++) {
                OrderTrackedEvent event = tracker.events.get(idx);
                
                // The column is the number of whole samples since sampler.startTime, clamped to
                // between -1 and width+1. Example: sampleInterval 100 and an event 550 after start
                // give column 5.
                int xPixel = Utils.clamp((int) ((event.getTime() - sampler.startTime) / sampler.sampleInterval), -1, bookMapChart.getHeatmapWidth() + 1);
                
                if (idx < l-1) {
                  long nextTime = tracker.events.get(idx+1).getTime();
                  // An event whose next event falls left of the first visible column is dropped;
                  // the last event has no next event and is not checked.
                  long nextTimePixel = (int) bookMapChart.getColumnForTime(nextTime);
                  if (nextTimePixel < 0)
                    continue;
                }
                
                double price = event.getPrice();
                // A NaN price reuses the previous valid price; NaN events before any valid price
                // are dropped.
                if (Double.isNaN(price)) {
                  if (Double.isNaN(lastValidPrice))
                    continue;
                  price = lastValidPrice;
                }
                lastValidPrice = price;

                xPos.add(xPixel);
                yPos.add(sampler.referenceIndex - Utils.scale(price, sampler.tickSize));
                
                // Markers are made only for events at or right of column 0; the line point is kept
                // either way.
                if (xPixel >= 0) {
                  int lastK = Math.max(0, xPos.get(xPos.size() - 1));
                  int to =yPos.get(yPos.size() - 1);

                  // Type codes for buy orders are 0 cancel, 1 place, 2 execution and 3 replace;
                  // sell orders use the same codes plus 4.
                  if (event.getType() == OrderEventType.PLACED) {
                    cancelX.add(lastK);
                    cancelY.add(to);
                    types.add(tracker.isBuy() ? 1 : 5);
                  } 

                  else if (event.getType() == OrderEventType.CANCELLED) {
                    // part of pixel are taken by marker
                    xPos.remove(xPos.size()-1);
                    xPixel -= markerWidth /2;
                    xPos.add(xPixel);
                    
                    cancelX.add(lastK);
                    cancelY.add(to);
                    types.add(tracker.isBuy() ? 0 : 4);

                  } 

                  else if (event.getType() == OrderEventType.EXECUTION) {
                    hasExecutions = true;
                    // An execution always sets hasExecutions, which turns off the dash, even when
                    // execution markers are disabled.
                    if (settings.isExecutionsConsiderIsEnabled() ) {
                      cancelX.add(lastK);
                      cancelY.add(to);
                      types.add(tracker.isBuy() ? 2 : 6);
                    }
                  } 
                  
                  else if (event.getType() == OrderEventType.REPLACED) {
                    cancelX.add(lastK);
                    cancelY.add(to);
                    types.add(tracker.isBuy() ? 3 : 7);
                  } 
                  
                }
                // After a replace, the live line continues at the new price instead of the initial
                // one.
                if (event.getType() == OrderEventType.REPLACED) {
                   linePriceTicks = sampler.referenceIndex - Utils.scale(event.getPrice(), sampler.tickSize);
                }
                // The last event of a live tracker also gets a point at the line price in the same
                // column, so the polyline steps vertically when the two prices differ.
                if (idx == l-1 && tracker.isLive()) {
                  xPos.add(xPixel);
                  yPos.add(linePriceTicks);
                }

              }

              
              if (xPos.isEmpty())
                continue;
              
              // A live order is extended at the line price to the current sample column and then
              // to the heatmap's right edge; a finished one repeats its last point.
              if (tracker.isLive()) { 
                int n = Utils.clamp(sampler.currentIndex, -1, bookMapChart.getHeatmapWidth() + 1);
                xPos.add(n);
                yPos.add(linePriceTicks);

                xPos.add(bookMapChart.getHeatmapWidth());
                yPos.add(linePriceTicks);
              }	else {
                xPos.add(xPos.get(xPos.size()-1));
                yPos.add(yPos.get(yPos.size()-1));
              }

              // && binds tighter than ||, so the acknowledged check applies only to STP_LMT, while
              // any STP order is dashed unless it had an execution.
              boolean dashPattern = (tracker.getOrderType() == OrderType.STP || tracker.getOrderType() == OrderType.STP_LMT && !tracker.isAcknowledged()) && !hasExecutions;

              int[] x = DrawingArrays.toIntArray(xPos);
              int[] y = DrawingArrays.toIntArray(yPos);
              
              markerCoords.add(x);
              markerPricesTicks.add(y);

              isBuy.add(tracker.isBuy());
              dash.add(dashPattern ? 1 : 0);

              if (bookMapChart.getCursorMode().equals(BookMapChart.CursorMode.orderModify) && bookMapChart.isHovered()) {
                // Hover needs order-modify mode and a hovered chart, and then an exact match
                // between the last event's price and the price under the mouse.
                hover.add(tracker.events.get(tracker.events.size()-1).getPrice() == bookMapChart.getPriceAt(e.getPoint()));
              } else {
                hover.add(false);
              }
            }
          }
        }
      }
    }
    
    int[][] markerCoordsArr = markerCoords.toArray(new int[0][]);
    int[][] markerPricesTicksArr = markerPricesTicks.toArray(new int[0][]);
    int[] typesArr = DrawingArrays.toIntArray(types);
    int[] cancelXPos = DrawingArrays.toIntArray(cancelX);
    int[] cancelYPos = DrawingArrays.toIntArray(cancelY);
    boolean[] isBuyArr = DrawingArrays.toBooleanArray(isBuy);
    int[] dashArr = DrawingArrays.toIntArray(dash);
    boolean[] hoverArr = DrawingArrays.toBooleanArray(hover);

    plot.setData(sampler.depthGrid.values[0].length, markerCoordsArr, markerPricesTicksArr, isBuyArr, dashArr, hoverArr, typesArr, cancelXPos, cancelYPos);
  }

  private boolean isRecent(OrderTracker orderTracker, long leftEdgeTime) {
    boolean res;
    synchronized (orderTracker.events) {
      OrderTrackedEvent lastEvent = orderTracker.events.get(orderTracker.events.size() - 1);
      // Recent means the last event is later than leftEdgeTime minus five seconds.
      res = lastEvent.getTime() > leftEdgeTime - RECENT_WINDOW;
    }
    return res;
  }

  private boolean isHidden(OrderTracker order) {
    // Returns true for a buy tracker while hideBuyOrders is false, and for a sell tracker while
    // hideSellOrders is false.
    return order.isBuy() && !hideBuyOrders || !order.isBuy() && !hideSellOrders;
  }

  public void setHidden(boolean buyOrdersHidden, boolean sellOrdersHidden) {
    this.hideBuyOrders = buyOrdersHidden;
    this.hideSellOrders = sellOrdersHidden;
  }
}
