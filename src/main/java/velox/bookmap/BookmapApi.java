/*
 * Declares the operations that windows and panels call on the application core. They cover
 * instrument subscription and lookup by alias, time control, order submission and durations, chart
 * and column settings, providers and their supported features, notes and trade records. It extends
 * ColorsChangedListener, so each implementation also receives colour-change callbacks. Many
 * methods take the instrument alias string as their key, and several return shared types such as
 * ManagedItemList, FeedStatus and MutablePair.
 */
package velox.bookmap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.colors.ColorsChangedListener;
import velox.common.MutablePair;
import velox.config.beans.ChartSettings;
import velox.config.beans.CloudNotesSettings;
import velox.config.beans.ColumnSettings;
import velox.config.beans.JsColumnSettings;
import velox.config.beans.TradeControlPanelSettings;
import velox.opengl.painter.data.Note;

public interface BookmapApi extends ColorsChangedListener {

  boolean isReady();

  boolean isTradingEnabled();

  String getAlias();

  void subscribe(SubscribeInfo info);

  void clearSubscriptions();

  void removeInstrument(String alias);

  InstrumentTracker getInstrument(String alias);

  void addInstrument(MainPanel panel);

  boolean isStarted();

  void start();

  void stop();

  void reset();

  void clearData();

  void setContext(Object context);

  void setProperty(String name, Object value);

  void refresh();

  void save();

  void load();

  void setTime(long time);

  void pause();

  void resume();

  void showMessage(boolean enable, String text);

  long getCurrentTime();

  void setAutoTrading(String alias, boolean enable, boolean market);

  void submitOrder(String alias, int size, boolean isBuy, OrderDuration type, int tpOffset, int slOffset,
                   int offset);

  /**
   * Takes the same arguments as submitOrder, plus the isCounter flag before the duration.
   */
  void submitOrderWithOptions(String alias, int size, boolean isBuy, boolean isCounter, OrderDuration type,
                              int tpOffset, int slOffset, int offset);

  void setDuration(String alias, OrderDuration type);

  void removeOrders(String instrumentAlias);

  void setLevelPrice(String alias, int level, double price);

  void setLevels(String alias, int[] levels, int size);

  boolean isLevelActive(int level);

  void flush();

  void setRange(String alias, long startTime, long endTime);

  void clear();

  void setTimeRange(String alias, long startTime, long endTime, long slices);

  void setEnabled(boolean enabled);

  MainWindow getMainWindow();

  void open();

  void setBookmapVisible(boolean enabled);

  void dispose();

  void exit();

  String formatPrice(String alias, double price, double tickSize);

  void updateUI();

  WorkingOrdersHub getCallback();

  SortedMap<ProviderType, String> getProviderNames();

  void setSettings(String pn, WidgetsManager settings);

  void removeProvider(String cn);

  DataProvider getWorkspace();

  void setSoundEnabled(boolean enable);

  Layer1ApiProviderSupportedFeatures getFeatures(String alias);

  Layer1ApiProviderSupportedFeatures getFeaturesByType(ProviderType providerType);

  boolean isProviderConnected(String name);

  boolean isProviderEnabled(String name);

  void selectProvider(String alias);

  boolean isRunning();

  boolean isLoaded();

  List<Note> getJsNotes(String alias, JsColumnSettings cmp);

  List<Note> getCloudNotes(String alias, String indicatorFormat, CloudNotesSettings cloud);

  FeedStatus getIndicator(String alias, String provider);

  FeedStatus createIndicator(String alias, String provider);

  List<NoteAlias> getNoteKeys();

  ManagedItemList getChartSettings(String alias);

  ManagedItemList getDefaultChartSettings(String chartSettings);

  ManagedItemList setChartSettings(String name, ChartSettings s);

  ManagedItemList putChartSettings(String name, ChartSettings s);

  void removeChart(String name);

  void setColumnSettings(String name, ColumnSettings settings, boolean reset);

  void setNotesEnabled(boolean enabled);

  void setTradesEnabled(boolean enabled);

  RecordingIndicator.RecordingHost getPreferences();

  MainPanel getCurrentInstrument();

  void setAlertHandler(StrategyRunner runner);

  /**
   * setOrderListener and removeOrderListener take the same StateListener type, so a listener added
   * here can be withdrawn with the same instance.
   */
  void setOrderListener(StateListener listener);

  void removeOrderListener(StateListener listener);

  String getAccountName();

  ProviderType getProviderType(String alias);

  TradeControlPanelSettings.SizesType getSizesType(String alias);

  long getLastTimestamp(String alias);

  Map<Long, TradeRecord> getTrades();

  boolean isHistoricalDataEnabled();

  double getPrice(String alias);

  void setAutoScroll(boolean b);

  long getSessionStart();

  void addHistoricalData(String alias, long width);

  MutablePair<Long, Long> getRange(String alias);

  Set<String> getInstruments();

}
