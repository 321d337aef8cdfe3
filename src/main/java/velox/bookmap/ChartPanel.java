/*
 * A Swing panel that shows one instrument's chart, with a toolbar placed in the top area of its
 * window holder, and ties keyboard, window and focus events to that instrument's tracker. The
 * constructor builds the GL chart panel and the toolbar. For standalone framed windows it adds
 * close, move and resize listeners, and it swaps any earlier focus handlers on the shared frame
 * for its own. addNotify and removeNotify work as a pair. When the panel enters a hierarchy it
 * saves its settings as visible, starts a timer that refreshes the trade status values, registers
 * itself with the tracker and installs a global arrow-key dispatcher. When it leaves, it undoes
 * each of these steps.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import velox.api.layer1.layers.strategies.interfaces.Layer1PriceAxisRangeCalculatable;
import velox.api.layer1.layers.strategies.interfaces.Layer1WidgetRangeInterface;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.config.beans.Location;
import velox.config.beans.Size;
import velox.config.beans.WindowPosition;

public class ChartPanel extends JPanel {
   private String alias = "";
   /**
    * Set to the chart's GL painter in the constructor, so it is non-null before addNotify installs
    * the key dispatcher that calls it.
    */
   public ArrowMoveHandler moveHandler = null;
   private final WindowContentPanel windowHolder;
   private InstrumentTracker model;
   private ChartToolbar tradePanel;
   private final BookmapGlPanel chartPanel;
   private BookmapApi instrument;
   private Timer updateTimer;
   private ChartSettings chartSettings;
   /**
    * Change counter read right after addNotify's own save; removeNotify compares it with the
    * current counter to decide whether to write again.
    */
   private long settingsVersion = 0;

   /**
    * A single instance, so removeNotify can remove the same object that addNotify registered.
    */
   private ArrowKeyDispatcher keyDispatcher = new ArrowKeyDispatcher();

   private IntervalFilter layer;
   private final SettingsNavigator chartHost;
   /**
    * Read once from the instrument at construction; position and volume figures are divided by it
    * before they are displayed.
    */
   private double priceMultiplier;
   /**
    * Sizes keyed by price; writes lock on the map object itself.
    */
   private final Map<Integer, Integer> bidLevels = new HashMap<>();
   private final Map<Integer, Integer> askLevels = new HashMap<>();
   /**
    * Kept so removeNotify can detach exactly this handler from the frame.
    */
   private InstrumentFocusTracker.WindowFocusHandler focusListener;

   /**
    * Registered with the global KeyboardFocusManager, so it sees key events from every window; it
    * acts only while this holder's frame is focused, and returning true consumes the event.
    */
   class ArrowKeyDispatcher implements KeyEventDispatcher {
      private ArrowKeyDispatcher() {

      }

      public boolean dispatchKeyEvent(KeyEvent e) {
         // Only presses are handled; releases and typed events pass through untouched.
         if (e.getID() != KeyEvent.KEY_PRESSED)
            return false;

         if (e.getKeyCode() == KeyEvent.VK_LEFT) {
            if (windowHolder.getFrame().isFocused()) {
               // Left moves backward (false); holding Shift asks for a jump instead of a single
               // step.
               moveHandler.moveBy(false, e.isShiftDown());
               return true;
            }
         } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
            if (windowHolder.getFrame().isFocused()) {
               moveHandler.moveBy(true, e.isShiftDown());
               return true;
            }
         } else if (e.getKeyCode() == KeyEvent.VK_SPACE) {
            if (windowHolder.getFrame().isFocused()) {
               // consume space presses while the chart window is focused
               return true;
            }
         }
         // Other keys, and any key while the frame is not focused, continue through normal
         // dispatch.
         return false;
      }
   }

   public ChartPanel(InstrumentTabManager tabManager, WindowContentPanel windowHolder, BookmapApi instrument,
         String alias, InstrumentTracker task, WindowContentPanel topPanel, ChartSettings chartSettings,
         SettingsNavigator chartHost) {
      this.windowHolder = windowHolder;
      this.instrument = instrument;
      this.model = task;
      this.chartSettings = chartSettings;
      this.alias = alias;
      this.chartHost = chartHost;

      priceMultiplier = this.instrument.getPrice(alias);

      layer = model.getPositionRecord();
      

      chartPanel = new BookmapGlPanel(instrument, this.model, windowHolder.getFrame(), this, this.model.getTickMap(),
            this.model.getIndicatorManager(), chartSettings, chartHost, layer);
      chartPanel.setBorder(BorderFactory.createEtchedBorder());
      moveHandler = chartPanel.getGlPainter();

      // The toolbar drives the same painter that the arrow keys move.
      tradePanel = new ChartToolbar(chartPanel.getGlPainter(), alias,
            chartSettings, chartHost, AliasProviderMessage.resolveProvider(model.type).isDxFeed());

      tradePanel.addContextMenu(topPanel, instrument);

      updateTimer = Utils.createTimer();

      updateTitle();

      buildLayout();

      // Only standalone, decorated windows get these listeners: closing hides the tab by alias,
      // and each move or resize stores and saves the window position.
      if (!isInMainWindow() && !windowHolder.isFrameless()) {
         windowHolder.getFrame().addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
               tabManager.hideTab(alias);

            }
         });

         windowHolder.getFrame().addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
               saveWindowPosition();
            }

            public void componentMoved(ComponentEvent e) {
               saveWindowPosition();

            }
         });
      }

      // Focus handlers from earlier charts on this frame are detached and told they lost focus, so
      // only this alias stays marked as focused; they receive a null event.
      List<WindowFocusListener> lostFocusListeners = new ArrayList<>();
      for (WindowFocusListener listener : windowHolder.getFrame().getWindowFocusListeners()) {
         if (listener instanceof InstrumentFocusTracker.WindowFocusHandler) {
            lostFocusListeners.add(listener);
         }
      }
      for (WindowFocusListener focusListener : lostFocusListeners) {
         windowHolder.getFrame().removeWindowFocusListener(focusListener);
         focusListener.windowLostFocus(null);
      }

      focusListener = new InstrumentFocusTracker.WindowFocusHandler() {
         public void windowLostFocus(WindowEvent e) {
            InstrumentFocusTracker.setInstrumentFocused(alias, false);
         }

         public void windowGainedFocus(WindowEvent e) {
            InstrumentFocusTracker.setInstrumentFocused(alias, true);
         }
      };
      windowHolder.getFrame().addWindowFocusListener(focusListener);
      
      // Called directly with a null event so the alias counts as focused at once, without waiting
      // for a real focus change.
      focusListener.windowGainedFocus(null);
      
   }

   /**
    * Runs when the panel joins a displayable hierarchy. It persists visibility and embedding,
    * starts status updates and hooks this chart into the tracker; removeNotify clears each of
    * these.
    */
   @Override
   public void addNotify() {
      super.addNotify();

      chartSettings.setVisible(true);
      chartSettings.setInMainWindow(isInMainWindow());

      SettingsManager.getInstance().saveChartSettings(chartSettings); // save with visible
      // Taken after the save above, so it reflects this chart's own write.
      settingsVersion = SettingsManager.getInstance().getChangeCounter();

      startPnlUpdates();

      model.setOrderListener(chartPanel.getGlPainter());
      model.fills = tradePanel;
      model.setListener(this);

      // The key dispatcher and the root-pane alias property are installed only when the embedded
      // build flag is off.
      if (!BuildFlags.embedded) {
         KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
         getRootPane().putClientProperty("bookmapAlias", model.account);
      }
   }

   /**
    * Undoes addNotify. The visible=false state is written only if no settings save has moved the
    * change counter since addNotify. For example, if addNotify left the counter at N and another
    * save raised it to N+1, this write is skipped.
    */
   @Override
   public void removeNotify() {
      super.removeNotify();

      chartSettings.setVisible(false);
      if (settingsVersion == SettingsManager.getInstance().getChangeCounter()) {
         SettingsManager.getInstance().saveChartSettings(chartSettings);
      }

      stopPnlUpdates();

      if (model.orderListener != null) {
         model.orderListener = null;
      }

      model.fills = null;
      // Cast selects the ChartPanel overload of setListener for the null argument.
      model.setListener((ChartPanel) null);

      chartHost.dispose();

      if (!BuildFlags.embedded)
         KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);

      // Detaches only this chart's focus handler; other handlers on the frame stay in place.
      windowHolder.getFrame().removeWindowFocusListener(focusListener);
   }

   public void setLayer(IntervalFilter layer) {
      this.layer = layer;
      chartPanel.setPanelMode(layer);
   }

   public JFrame getFrame() {
      return windowHolder.getFrame();
   }

   /**
    * When the window is maximized only the flag is stored, so the last normal location and size
    * are kept for restoring; settings are saved on every call.
    */
   private void saveWindowPosition() {
      boolean maximized = windowHolder.isMaximized();
      WindowPosition windowPositon = chartSettings.getWindowPosition();
      windowPositon.setMaximized(maximized);
      if (!maximized) {
         Location location = new Location();
         location.setValueX(windowHolder.getFrame().getX());
         location.setValueY(windowHolder.getFrame().getY());
         windowPositon.setLocation(location);

         Size size = new Size();
         size.setWidth(windowHolder.getFrame().getWidth());
         size.setHeight(windowHolder.getFrame().getHeight());
         windowPositon.setSize(size);
      }

      SettingsManager.getInstance().saveChartSettings(chartSettings);
   }

   /**
    * The toolbar goes into the holder's top slot rather than into this panel; the right panel
    * always starts hidden, and the other toolbar parts follow the chart settings.
    */
   private void buildLayout() {

      setLayout(new BorderLayout());

      windowHolder.setTopPanel(tradePanel);

      add(chartPanel, BorderLayout.CENTER);

      tradePanel.setTradeStatusVisible(chartSettings.getTradeStatusPanelSettings().isTradeStatusPanelShown());
      tradePanel.setRightPanelVisible(false);
      tradePanel.setZoomButtonsVisible(chartSettings.getToolbarSettings().isShowZoomButtons());

   }

   /**
    * Schedules a task that runs on the timer thread, not the event thread, 100 ms after start and
    * then every 200 ms. It reads the position summary of the instrument linked through
    * CrossTradeManager and pushes formatted values into the toolbar.
    */
   private void startPnlUpdates() {
      DecimalFormat df = new DecimalFormat();
      df.setMinimumFractionDigits(1);
      df.setMaximumFractionDigits(2);
      df.setGroupingUsed(false);

      TimerTask timerTask = new TimerTask() {
         public void run() {
            InstrumentTracker.PositionSummary summary = CrossTradeManager.getInstance().getLinkedInstrument(model)
                  .getPositionSummary(instrument);
            // Size figures are divided by priceMultiplier before formatting; for example, a raw
            // position of 500 with a multiplier of 100 is shown as 5.
            tradePanel.setTradeStatusValue(TradeStatusPanel.SummaryColumn.POSITION,
                  Utils.formatNumber(summary.getPosition() / priceMultiplier), false);
            tradePanel.setTradeStatusValue(TradeStatusPanel.SummaryColumn.BUY_SIZE,
                  Utils.formatNumber(summary.getSellVolume() / priceMultiplier), false);
            tradePanel.setTradeStatusValue(TradeStatusPanel.SummaryColumn.SELL_SIZE,
                  Utils.formatNumber(summary.getPendingBuy() / priceMultiplier), false);
            tradePanel.setTradeStatusValue(TradeStatusPanel.SummaryColumn.VOLUME,
                  Utils.formatNumber(summary.getBuyVolume() / priceMultiplier), false);


            // PnL texts are formatted by the summary using the PnL type read from settings on each
            // run, so a changed type shows on the next tick.
            tradePanel.setTradeStatusValue(TradeStatusPanel.SummaryColumn.PNL, summary
                  .formatRealizedPnl(chartSettings.getTradeControlPanelSettings().getPnlType()), false);
            tradePanel.setTradeStatusValue(TradeStatusPanel.SummaryColumn.UNREALIZED_PNL,
                  summary.formatOpenPnl(chartSettings.getTradeControlPanelSettings().getPnlType()), false);
            tradePanel.setTradeStatusValue(TradeStatusPanel.SummaryColumn.REALISED_PNL,
                  summary.formatTotalPnl(chartSettings.getTradeControlPanelSettings().getPnlType()), false);
            tradePanel.setTradeStatusValue(TradeStatusPanel.SummaryColumn.AVG_PRICE,
                  summary.getPnlText(), false);

            tradePanel.setTradeStatusBalances(TradeStatusPanel.SummaryColumn.ACCOUNT_BALANCE, instrument.getProviderNames(), true);
         }
      };

      // A fresh Timer is needed on each start, because a cancelled java.util.Timer throws
      // IllegalStateException when asked to schedule again.
      updateTimer = Utils.createTimer();
      updateTimer.schedule(timerTask, 100, 200);

   }

   private void stopPnlUpdates() {
      // Cancel stops future runs; a run already in progress still finishes.
      updateTimer.cancel();

   }

   public ChartToolbar getTradePanel() {
      return tradePanel;
   }

   public void zoomIn() {
      chartPanel.stopChartUpdates();

   }

   public void zoomOut() {
      chartPanel.startChartUpdates();

   }

   public void resetZoom() {
      chartPanel.startGlPainter();

   }

   public void fitToWindow() {
      chartPanel.stopGlPainter();

   }

   public void setTradeStatusShown(boolean isShown) {
      tradePanel.setTradeStatusVisible(isShown);
   }

   public void addPriceAxisCalculator(boolean add, String title, Layer1PriceAxisRangeCalculatable calculatable) {
      if (chartPanel != null) {
         chartPanel.addPriceAxisCalculator(add, title, calculatable);
      }
   }

   public void addWidgetRange(boolean add, String pluginAlias, Layer1WidgetRangeInterface widgetRangeInterface) {
      if (chartPanel != null) {
         chartPanel.addWidgetRange(add, pluginAlias, widgetRangeInterface);
      }
   }

   /**
    * The flag selects add or remove for the indicator described by the message.
    */
   public void modifyIndicator(boolean add, Layer1ApiUserMessageModifyIndicator message) {
      if (chartPanel != null) {
         if (add) {
            chartPanel.addIndicator(message);
         } else {
            chartPanel.removeIndicator(message);
         }
      }
   }

   private void updateTitle() {
      // The title is set on the event thread, using the alias that CrossTradeManager reports for
      // this tracker.
      SwingUtilities.invokeLater(() -> {
         windowHolder.setTitle(CrossTradeManager.getInstance().getAlias(model));
      });
   }

   public void setToolbarShown(boolean isShown) {
      tradePanel.setTcpActive(isShown);
   }

   public boolean isInMainWindow() {
      return windowHolder.isEmbedded();
   }
   
   public void requestRedraw() {
      chartHost.hideStudiesDialog();
   }

   /**
    * An embedded chart is cleared from the holder. A standalone one has its frame disposed, which
    * removes this panel and so runs removeNotify.
    */
   public void closeWindow() {
      if (isInMainWindow()) {
         windowHolder.setTopAndCenter(null, null);
      } else {
         windowHolder.getFrame().dispose();
      }
   }

   public void setZoomButtonsShown(boolean isShown) {
      chartPanel.setMaximized(isShown);
   }
   
   public void setCrosshairShown(boolean visible) {
      // The crosshair is forced off whenever the crosshair feature flag is disabled, whatever is
      // requested.
      chartPanel.applyVisibility(FeatureFlags.crosshairEnabled? visible : false);
   }

   public void updateBidLevel(boolean enabled, int price, int size) {
      updateLevel(bidLevels, enabled, price, size);
   }

   public void updateAskLevel(boolean enabled, int price, int size) {
      updateLevel(askLevels, enabled, price, size);
   }

   /**
    * An enabled level is stored with its size at its price; a disabled one is dropped.
    */
   private void updateLevel(Map<Integer, Integer> levels, boolean enabled, int price, int size) {
      // Anything that reads these maps must lock the same map object to see consistent contents.
      synchronized (levels) {
         if (enabled) {
            levels.put(price, size);
         } else {
            levels.remove(price);
         }
      }
   }

   public void refreshLevels() {
      repaint();
   }

   /**
    * periodForward is true for the right arrow and false for the left; jump is true when Shift is
    * held.
    */
   public interface ArrowMoveHandler {
      void moveBy(boolean periodForward, boolean jump);

   }


}
