/*
 * Main application panel that builds the window's menu bar, tab bar and dialogs, and routes menu
 * actions, provider events and workspace loading and saving to them. The constructor wires things
 * in order: the dialogs, then initLayout, which creates the InstrumentTabManager and menu bar,
 * then timers for the delayed notification check and the free-space watch, and last the
 * registration with the provider. Workspace subscriptions live in SettingsManager, and every lock
 * on them here takes the SettingsManager instance first and the subscriptions list second. Charts
 * are tracked per alias in a map filled by putChart. applyActiveWorkspaceInstruments rebuilds tabs
 * and subscriptions when the provider becomes active with no workspace applied yet.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SubscribeInfoCrypto;
import velox.api.layer1.messages.Layer1ApiStrategyMessageSymboled;
import velox.api.layer1.messages.Layer1ApiUserMessageModifyActionToAllInstruments;
import velox.api.layer1.messages.Layer1ApiUserMessageModifyStrategiesMainMenu;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.colors.ColorsChangedListener;
import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.config.beans.CryptoPipsMultiplierSettings;
import velox.config.beans.Subscription;

/**
 * Subclasses supply initialize(), which openNewTab calls. The panel itself is passed to
 * MainMenuBar and InstrumentTabManager in initLayout.
 */
public abstract class MainPanel extends JPanel
    implements ChartActions, InstrumentTabManager.TabEventHandler, ColorsChangedListener {

  private final String alwaysOnTopKey = "always_on_top";

  protected final CombinedLogFrame frameHolder;
  protected final StrategiesDialog statusPanel;
  private final AlertModule dialogManager;
  private final NotesDialog notesWindow;
  /**
   * Set by markNotesUpdated and cleared by clearNotesUpdated; it decides whether a reset request
   * is reported back as true.
   */
  private boolean notesOpen = false;
  protected final CrossInstrumentPairsDialog symbolsWindow;

  /**
   * Becomes true only as the last constructor step, after registration with the provider and the
   * CrossTradeManager init.
   */
  protected boolean initialized = false;
  public final BookmapApi provider;
  public MainMenuBar menuBar;
  protected InstrumentTabManager chartsManager;
  private JPanel contentPanel;
  private final ColorSettingsDialog indicatorsWindow;
  private final OrderConfirmationsDialog helpWindow;
  private MessageDialog stateHolder;
  /**
   * onOpenFeed reports this name whenever platformSuffix is empty.
   */
  protected static String defaultPlatformName = "Base";
  protected static String platformSuffix = "";
  private AccountInfoFrame tradingHandler;
  /**
   * Created only for a ReplayProvider; onPlatformTime uses it only under the same type check, so
   * it stays null for other providers.
   */
  protected RewindPanel pqHandler;
  /**
   * Guards setActive so the workspace is applied only once until onWorkspaceReset clears it again.
   */
  private boolean workspaceLoaded = false;
  protected WindowContentPanel windowHost;
  /**
   * Guarded by its own monitor in addColorsListener, removeColorsListener and onColorsChanged, so
   * listeners may register from other threads.
   */
  private final List<ColorsChangedListener> colorsListeners = new ArrayList<>();
  /**
   * Keyed by instrument alias and filled only by putChart, so takeSnapshot and updateSettings find
   * nothing for a tab whose chart was never put.
   */
  private Map<String, InstrumentChart> chartsByAlias = new HashMap<>();

  /**
   * windowHost must be set first, because getFrame(), used for symbolsWindow, reads it.
   * dialogManager is built before initLayout because InstrumentTabManager takes it, and
   * statusPanel is taken from it.
   */
  public MainPanel(BookmapApi provider, WindowContentPanel contentPanel) {
    this.windowHost = contentPanel;
    if (!contentPanel.isFrameless()) {
      contentPanel.getFrame().setName("main-window");
    }
    this.provider = provider;
    if (provider instanceof ReplayProvider) {
      ReplayProvider replayProvider = (ReplayProvider) provider;
      this.pqHandler =
          new RewindPanel(replayProvider.getCacheSettings(), this, replayProvider);
    }
    this.frameHolder = new CombinedLogFrame(contentPanel.getFrame());
    this.dialogManager = new AlertModule(provider, contentPanel.getFrame(), this);
    this.indicatorsWindow = new ColorSettingsDialog(contentPanel.getFrame(), this);
    this.statusPanel = dialogManager.getIndicatorManager();
    initLayout();
    addWindowCloseListener();
    this.notesWindow = new NotesDialog(contentPanel.getFrame(), provider);
    // Raw set. Every provider type that is a key of FeatureFlags.providerOptions gets its tab in
    // the pairs dialog, as its pairs come with the instruments subscribed to later.
    Set allProviders = FeatureFlags.providerOptions.keySet();
    this.symbolsWindow = new CrossInstrumentPairsDialog(getFrame(),
        (Set) new HashSet<>(allProviders));
    // Starts not on top; setVisible later applies the menu item's state, which initLayout loaded
    // from the stored setting.
    contentPanel.setAlwaysOnTop(false);
    setLocation(20, 100);
    contentPanel.setSuffix("Tradeview");
    // Two minutes (120000 ms) after construction, the GPU report is sent and the notification
    // check in onOpenFeed runs, both on the timer's thread.
    Utils.createTimer().schedule(new TimerTask() {
      @Override
      public void run() {
        GpuReportSender.sendGpuAccelerationReport();
        MainPanel.this.onOpenFeed();
      }
    }, 120000L);
    // Free space of the data folder is watched from here on (built on the event thread, ticked each
    // second, the disk looked at every 30 s); the warning's exit button goes the way of the Exit
    // menu item.
    FreeSpaceMonitor freeSpaceMonitor = new FreeSpaceMonitor(new FreeSpaceMonitor.LowSpaceListener() {
      @Override
      public void onExit() {
        MainPanel.this.openDialog();
      }

      @Override
      public void onLowSpace(boolean isCritical) {
        // Told in replay only: the replay's loader holds while space is critically low, as the
        // warning says, and goes on once more is free.
        OrdersLoader loader = provider instanceof LiveChart ? ((LiveChart) provider).ordersLoader : null;
        if (loader != null) {
          if (isCritical) {
            loader.pause();
          } else {
            loader.resume();
          }
        }
      }
    });
    Utils.createTimer().schedule(new TimerTask() {
      @Override
      public void run() {
        freeSpaceMonitor.tick();
      }
    }, 1000L, 1000L);
    this.helpWindow = new OrderConfirmationsDialog(this);
    // With no callback, tradingHandler stays null; increaseScale, reloadSettings and updateProviders
    // check for that.
    WorkingOrdersHub orderSyncService = provider.getCallback();
    if (orderSyncService != null) {

      this.tradingHandler = new AccountInfoFrame(contentPanel.getFrame(), orderSyncService);
    }
    // Registration with the provider comes only after all dialogs, the tab manager and the menu
    // bar exist.
    provider.addInstrument(this);
    CrossTradeManager.getInstance().init();
    this.initialized = true;
  }

  public JFrame getFrame() {
    return this.windowHost.getFrame();
  }

  public WindowContentPanel getHost() {
    return this.windowHost;
  }

  /**
   * The provider is told first, then each registered listener under the list lock, then the color
   * settings dialog.
   */
  @Override
  public void onColorsChanged() {
    this.provider.onColorsChanged();
    synchronized (this.colorsListeners) {
      this.colorsListeners.forEach(ColorsChangedListener::onColorsChanged);
    }

    if (this.indicatorsWindow != null)
      this.indicatorsWindow.updateColors();
  }

  public void onPlatformTime(long time) {
    if (this.provider instanceof ReplayProvider)
      this.pqHandler.setEndTime(time);
  }

  public void notifyConnected() {
    this.statusPanel.changeState(StrategiesDialog.StrategyState.CONNECTED, true);
  }

  public void notifyLoaded() {
    this.statusPanel.changeState(StrategiesDialog.StrategyState.LOADED, true);
  }

  /**
   * A frameless host gets no listener; with a frame, closing the window goes through the exit
   * confirmation in openDialog.
   */
  protected final void addWindowCloseListener() {
    if (!this.windowHost.isFrameless()) {
      this.windowHost.getFrame().addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          MainPanel.this.openDialog();
        }
      });
    }
  }

  /**
   * Builds the content panel, sets the tab bar as the host's bottom panel, then creates
   * chartsManager and the menu bar. The always-on-top item is checked only when the stored setting
   * is exactly "1", the value setAutoScroll writes for true.
   */
  protected void initLayout() {
    setLayout(new BorderLayout(0, 5));
    this.contentPanel = new JPanel(new BorderLayout(0, 5));
    add(this.contentPanel, "Center");
    TabBarPanel tabBar = new TabBarPanel(this.windowHost);
    this.windowHost.setBottomPanel(tabBar);
    this.chartsManager =
        new InstrumentTabManager(this, tabBar, this.windowHost, this.provider, this, this.dialogManager);
    this.menuBar = createMenuBar();
    boolean isAlwaysOnTop = "1".equals(SettingsStore.getSetting("always_on_top"));
    this.menuBar.alwaysOnTopItem.setSelected(isAlwaysOnTop);
    if (!this.windowHost.isFrameless()) {
      this.windowHost.getFrame().setJMenuBar(this.menuBar);
    }
  }

  protected abstract void initialize();

  /**
   * Re-applies always-on-top from the menu item on each call, so the state loaded in initLayout
   * takes effect when the panel is shown.
   */
  @Override
  public void setVisible(boolean value) {
    super.setVisible(value);
    this.windowHost.setAlwaysOnTop(this.menuBar.alwaysOnTopItem.isSelected());
  }

  /**
   * Takes the SettingsManager lock, then the list lock, in the same order as unsubscribeInstrument
   * and applyActiveWorkspaceInstruments, so these methods cannot deadlock on each other. The
   * subscription is stored only when VersionInfo.enabled is set and the list holds no equal
   * Subscription; the tab is added either way.
   */
  public void subscribeInstrument(String alias) {
    SettingsManager settingsManager = SettingsManager.getInstance();
    synchronized (settingsManager) {
      // This local provider is the alias's InstrumentTracker and shadows the field of the same
      // name.
      InstrumentTracker provider = this.provider.getInstrument(alias);
      List subscriptions = settingsManager.getWorkspaceSettings().getSubscriptions();
      if (VersionInfo.enabled)
        synchronized (subscriptions) {
          Subscription subscription = new Subscription();
          subscription.setAlias(alias);
          subscription.setSymbol(provider.baseSymbol);
          subscription.setExchange(provider.exchange);
          subscription.setType(provider.type);
          if (!subscriptions.contains(subscription))
            subscriptions.add(subscription);
        }
    }
    this.chartsManager.addInstrumentTab(new InstrumentId(alias));
  }

  /**
   * Runs on the event thread. Example: the first setActive(true) sets workspaceLoaded and applies
   * the workspace with isConnected true; a later false then true only toggles menu and tab state,
   * until onWorkspaceReset clears the flag.
   */
  public void setActive(boolean isActive) {
    SwingUtilities.invokeLater(() -> {
      this.menuBar.setAccountInfoEnabled(isActive);
      this.chartsManager.setConnected(isActive);
      if (isActive && !this.workspaceLoaded) {
        this.workspaceLoaded = true;
        applyActiveWorkspaceInstruments(true);
      }
    });
  }

  public void resetMenu() {
    this.menuBar.enableImportOrders();
  }

  public void onValue(double value) {
  }

  public void showFeedTime(long ms) {
  }

  /**
   * Only removes the alias from the provider; setTabOpen is its one caller here.
   */
  private void forwardMessage(String alias) {
    this.provider.removeInstrument(alias);
  }

  /**
   * The tab is opened unless VersionInfo.enabled is set and FeatureFlags reports auto-open as off.
   */
  public void addInstrument(String alias) {
    SwingUtilities.invokeLater(() -> {
      CrossTradeManager.getInstance().enableCrossTrading(this.provider.getInstrument(alias), alias);
      ChartSettingsManager.getInstance().addOpenSymbol(alias);
      this.chartsManager.setTabOpen(alias, (!VersionInfo.enabled || FeatureFlags.isTabAutoOpen()));
    });
  }

  /**
   * The tracker is looked up on the calling thread before posting, so the posted task disables
   * cross trading for the tracker that existed at call time.
   */
  public void removeInstrument(String alias) {
    InstrumentTracker provider = this.provider.getInstrument(alias);
    SwingUtilities.invokeLater(() -> {
      this.chartsManager.setTabOpen(alias, false);
      CrossTradeManager.getInstance().disableCrossTrading(provider);
      ChartSettingsManager.getInstance().removeOpenSymbol(alias);
    });
  }

  /**
   * Removes every subscription with this alias. A subscription with a null alias throws on equals;
   * the list, alias and entry are logged and the exception rethrown, so the tab and cross-trade
   * cleanup below does not run.
   */
  public void unsubscribeInstrument(String alias, boolean isTabRemove) {
    SettingsManager settingsManager = SettingsManager.getInstance();
    synchronized (settingsManager) {
      List<Subscription> subscriptions = settingsManager.getWorkspaceSettings().getSubscriptions();
      synchronized (subscriptions) {

        subscriptions.removeIf(x -> {
          try {
            return x.getAlias().equals(alias);
          } catch (NullPointerException e) {
            Log.error("NullPointer " + e.toString());
            Log.error("Subscriptions: " + subscriptions);
            Log.error("Symbol: " + alias);
            Log.error("Problem subscription: " + x);
            throw e;
          }
        });
      }
    }
    this.chartsManager.removeTab(alias, isTabRemove);
    InstrumentTracker provider = this.provider.getInstrument(alias);
    CrossTradeManager.getInstance().disableCrossTrading(provider);
    ChartSettingsManager.getInstance().removeOpenSymbol(alias);
    // A tab removal keeps the chart mapping; any other unsubscribe drops it.
    if (!isTabRemove)
      this.chartsByAlias.remove(alias);
  }

  /**
   * Keeps the window, the menu item and the stored setting in step; the stored "1" or "0" is what
   * initLayout reads on the next start.
   */
  @Override
  public void setAutoScroll(boolean value) {
    this.windowHost.setAlwaysOnTop(value);
    this.menuBar.alwaysOnTopItem.setSelected(value);
    SettingsStore.putSetting("always_on_top", value ? "1" : "0");
  }

  @Override
  public void increaseScale() {
    if (this.tradingHandler != null) {
      this.tradingHandler.show();
    }
  }

  /**
   * Clearing workspaceLoaded makes the next setActive(true) apply the workspace again.
   */
  public void onWorkspaceReset() {
    // Requires the provider to be a MultiplatformLiveChart; any other provider fails with
    // ClassCastException.
    this.workspaceLoaded = false;
    ((MultiplatformLiveChart) this.provider).restoreConnections();
  }

  /**
   * Rebuilds tabs and provider subscriptions from the workspace's subscription list. It works on a
   * copy, empties the live list and puts back only subscriptions that already have a tab; the
   * others are sent to the provider to subscribe. Crypto subscriptions in both loops share one
   * counter checked against FeatureFlags.maxCryptoInstruments, and the strategies dialog is then
   * given the workspace's strategy settings when its layout reports LOADED.
   */
  public void applyActiveWorkspaceInstruments(boolean isConnected) {
    SettingsManager settingsManager = SettingsManager.getInstance();
    synchronized (settingsManager) {
      int cryptoCount = 0;
      synchronized (settingsManager.getWorkspaceSettings().getSubscriptions()) {
        // The copy lets the live list be cleared and refilled below while the loops still walk
        // every saved subscription.
        List<Subscription> subscriptions =
            new ArrayList<>((settingsManager.getWorkspaceSettings()).getSubscriptions());
        // Auto-open stays off while tabs are closed and stale instruments removed, and is switched
        // back on before tabs are reopened.
        this.chartsManager.setAutoOpen(false);
        this.chartsManager.closeAllTabs();
        // Tabs whose alias matches no saved subscription go to setTabOpen with true, which skips
        // the unsubscribe confirmation and removes the instrument from CrossTradeManager and the
        // provider. A subscription with a null alias is logged and its exception rethrown, ending
        // the method.
        this.chartsManager.getTabNames().stream()
            .filter(alias -> subscriptions.stream().noneMatch(x -> {
              try {
                return x.getAlias().equals(alias);
              } catch (NullPointerException e) {
                Log.error("NullPointer " + e.toString());
                Log.error("Subscriptions: " + subscriptions);
                Log.error("Alias: " + alias);
                Log.error("Problem subscription: " + x);
                throw e;
              }
            }))
            .forEach(alias -> setTabOpen(alias, true));
        this.chartsManager.enableAutoOpen();
        boolean isCrypto = false;
        this.windowHost.restoreWindowPosition();
        (settingsManager.getWorkspaceSettings()).getSubscriptions().clear();
        for (Subscription subscription : subscriptions) {
          String alias = subscription.getAlias();
          Log.info("applyActiveWorkspaceInstruments: subscription " + subscription);
          applyChartAliases(subscription);
          // An alias that still has a tab counts toward the crypto limit when its type resolves to
          // a crypto provider, is kept in the workspace, and has its tab opened if its chart
          // settings are visible.
          if (this.chartsManager.hasTab(alias)) {

            try {
              if (AliasProviderMessage.resolveProvider(subscription.getType()).isCrypto()) {
                cryptoCount++;
              }
            } catch (NullPointerException | IllegalArgumentException e) {
              Log.warn("Subscription with unrecognized platform", e);
            }
            settingsManager.getWorkspaceSettings().getSubscriptions().add(subscription);
            if ((settingsManager.getChartSettings(alias)).isVisible()) {
              this.chartsManager.openTab(alias, null, null);
            }
          }
        }
        // Each distinct provider type among the saved subscriptions is marked for reset in
        // CrossTradeManager; types that fail to resolve are logged and left out.
        subscriptions.stream()
            .map(subscription -> {
              try {
                return AliasProviderMessage.resolveProvider(subscription.getType());
              } catch (NullPointerException | IllegalArgumentException e) {
                Log.warn("Subscription with unrecognized platform", e);
                return null;
              }
            })
            .filter(type -> type != null)
            .distinct()
            .collect(Collectors.toSet())
            .forEach(
                type -> CrossTradeManager.getInstance().markForReset(type));
        for (Subscription subscription : subscriptions) {
          String alias = subscription.getAlias();
          applyChartAliases(subscription);
          // Subscriptions without a tab are subscribed anew. The pips entry is looked up in
          // workspace settings first, then in general settings; a found entry turns the request
          // into a SubscribeInfoCrypto carrying its pips and size multiplier.
          if (!this.chartsManager.hasTab(alias)) {

            CryptoPipsMultiplierSettings.CryptoPipsMultiplierSettingsEntry entry = null;
            try {
              // isCrypto is reset for each subscription; if the type fails to resolve it stays
              // false, so the subscription is sent as a plain SubscribeInfo and not counted.
              isCrypto = false;
              ProviderType providerType = AliasProviderMessage.resolveProvider(subscription.getType());
              isCrypto = providerType.isCrypto();
              if (isCrypto)
                cryptoCount++;
              String platformName = AliasProviderMessage.getPlatformName(subscription.getType());
              entry = (SettingsManager.getInstance().getWorkspaceSettings()).getCryptoPipsMultiplierSettings()
                  .getEntry(providerType, subscription.getSymbol(), subscription.getExchange(), platformName);
              if (entry == null) {
                entry =
                    (SettingsManager.getInstance().getGeneralSettings()).getCryptoPipsMultiplierSettings()
                        .getEntry(providerType, subscription.getSymbol(), subscription.getExchange(), platformName);
              }
            } catch (NullPointerException | IllegalArgumentException e) {
              Log.warn("Subscription with unrecognized platform", e);

            }

            // crypto subscriptions beyond the allowed count are skipped
            if (!isCrypto || (isCrypto && cryptoCount <= FeatureFlags.maxCryptoInstruments)) {
              SubscribeInfo info =
                  entry == null ? new SubscribeInfo(subscription.getSymbol(), subscription.getExchange(),
                  subscription.getType()) : new SubscribeInfoCrypto(subscription.getSymbol(), subscription.getExchange(),
                  subscription.getType(), entry.pips, entry.sizeMultiplier);
              // Posted to the event thread, so the subscribe call runs outside the locks held
              // here.
              SwingUtilities.invokeLater(() -> this.provider.subscribe(info));
            }
          }
        }
        if (cryptoCount > FeatureFlags.maxCryptoInstruments) {
          TimerFactory.showLimitMessage(this, FeatureFlags.maxCryptoInstruments);
        }
        // The tab manager gets the full copy, including subscriptions skipped by the crypto limit.
        this.chartsManager.setSubscriptions(subscriptions);
      }
      // Outside the list lock, still under the SettingsManager lock.
      if (this.statusPanel.buildLayout() == StrategiesDialog.StrategyState.LOADED) {

        this.statusPanel.applySettings((settingsManager.getWorkspaceSettings()).getStrategiesSettings(), false);
        this.statusPanel.changeState(StrategiesDialog.StrategyState.CONNECTED, isConnected);
      }
    }
  }

  /**
   * Fills a missing chart alias from the subscription. Example: chart settings with an empty alias
   * and symbol "A1", and a subscription with alias "A1" and symbol "A", get alias "A".
   */
  private void applyChartAliases(Subscription subscription) {
    List<ChartSettings> chartSettings = SettingsManager.getInstance().getWorkspaceSettings().getChartsSettings();
    String alias = subscription.getAlias();
    for (ChartSettings settings : chartSettings) {
      if (StringUtils.isEmpty(settings.getAlias()) && alias.equals(settings.getSymbol())) {
        settings.setAlias(subscription.getSymbol());
      }
    }
  }

  /**
   * Only YES goes on: the provider is marked not initialized, all tabs are shown, loadWorkspace is
   * called with a null path, and onWorkspaceReset reconnects.
   */
  @Override
  public void resetView() {
    velox.common.DialogChoice answer = Utils.showOptionDialog(this.windowHost, "New workspace",
        "Unsaved changes will be lost.\nYou will be unsubscribed from all instruments.\nDo you want to proceed?", 3, 0,
        new velox.common.DialogChoice[] {velox.common.DialogChoice.YES, velox.common.DialogChoice.NO},
        velox.common.DialogChoice.YES);
    if (answer == velox.common.DialogChoice.YES) {

      ((MultiplatformLiveChart) this.provider).markNotInitialized();
      this.chartsManager.showAllTabs();
      SettingsManager.getInstance().loadWorkspace(this.windowHost, null, false);
      onWorkspaceReset();
    }
  }

  /**
   * Mode 0 is FileDialog.LOAD. A directory or unreadable file is refused with a message.
   * Strategies are set to LOADED before loading; when loadWorkspace returns false the dialog opens
   * again by recursion and this call returns, so choosing repeats until a load succeeds or the
   * dialog is cancelled.
   */
  @Override
  public void lockLayout() {
    FileDialog dialog = new FileDialog(getFrame(), "Select workspace", 0);
    dialog.setDirectory(AppPaths.workspaceDirectory);
    dialog.setFile("*.bmw");
    dialog.setVisible(true);
    String fileName = dialog.getFile();
    if (fileName != null) {
      String path = dialog.getDirectory() + File.separator + fileName;
      File file = new File(path);
      if (file.isDirectory() || !file.canRead()) {
        JOptionPane.showMessageDialog(this.windowHost, "Failed to load the workspace");
      } else {

        this.statusPanel.changeState(StrategiesDialog.StrategyState.LOADED, true);
        if (!SettingsManager.getInstance().loadWorkspace(this.windowHost, path, true)) {
          lockLayout();

          return;
        }
        ((MultiplatformLiveChart) this.provider).markNotInitialized();
        onWorkspaceReset();
      }
    }
  }

  /**
   * Saves the current workspace with the names of the opened tabs; openDialog calls this for SAVE.
   */
  @Override
  public void maximizePanel() {
    SettingsManager.getInstance().saveWorkspace(getWorkspaceInstrumentAliases());
  }

  public List<String> getWorkspaceInstrumentAliases() {
    return this.chartsManager.getOpenedTabNames();
  }

  /**
   * Mode 1 is FileDialog.SAVE. Example: entering "day" gives "day.bmw", and if that regular file
   * exists the user is asked, with YES (0) saving and NO skipping. A name entered with ".bmw"
   * already is saved without this question.
   */
  @Override
  public void openSettings() {
    FileDialog dialog = new FileDialog(getFrame(), "Save workspace as ...", 1);
    dialog.setDirectory(AppPaths.workspaceDirectory);
    dialog.setFile("*.bmw");
    dialog.setVisible(true);
    String file = dialog.getFile();
    if (file != null) {

      String extension = ".bmw";
      boolean hasExtension = file.endsWith(extension);
      if (!hasExtension) {
        file = file + extension;
      }
      File targetFile = new File(dialog.getDirectory(), file);
      if (hasExtension || !targetFile.exists() || !targetFile.isFile() || JOptionPane.showConfirmDialog(this,
          "Workspace file already exists.\nWould you like to overwrite it?", "Workspace file already exists",
          0) == 0) {
        SettingsManager.getInstance().saveWorkspaceTo(targetFile, getWorkspaceInstrumentAliases());
      }
    }
  }

  @Override
  public void openFeed() {
  }

  @Override
  public void quitApp() {
    this.indicatorsWindow.setVisible(true);
  }

  @Override
  public void resizeChart() {
    this.helpWindow.setVisible(true);
  }

  /**
   * The null argument centers the log frame on screen; it is shown if hidden and brought to front.
   */
  @Override
  public void startFeed() {
    this.frameHolder.setLocationRelativeTo(null);
    if (!this.frameHolder.isVisible())
      this.frameHolder.setVisible(true);
    this.frameHolder.toFront();
  }

  @Override
  public void toggleGrid() {
    this.dialogManager.stopAlerts();
  }

  /**
   * Positioned relative to the host window, shown if hidden and brought to front.
   */
  @Override
  public void undoAction() {
    this.statusPanel.setLocationRelativeTo(this.windowHost);
    if (!this.statusPanel.isVisible()) {
      this.statusPanel.setVisible(true);
    }
    this.statusPanel.toFront();
  }

  private MainMenuBar createMenuBar() {
    return new MainMenuBar(this, this.provider);
  }

  public void disposeProvider() {
    if (this.provider != null)
      this.provider.dispose();
  }

  public void dispose() {
    // Releases the dialogs this panel owns; they can be shown again after initialize().
    this.frameHolder.dispose();
    this.notesWindow.dispose();
    this.indicatorsWindow.dispose();
    this.helpWindow.dispose();
    this.symbolsWindow.dispose();
  }

  @Override
  public void showWindow() {
    (new LicensesDialog(getFrame())).setVisible(true);
  }

  @Override
  public void hideWindow() {
    throw new RuntimeException("About dialog not defined");
  }

  /**
   * Deactivation runs later on the event thread once DEACTIVATE is chosen. When
   * FeatureFlags.deactivationFailed is set a warning is shown and the app keeps running; otherwise
   * a failing provider.dispose is only logged, so provider.exit still runs.
   */
  @Override
  public void refreshChart() {
    JFrame frame = this.windowHost.getFrame();
    if (Utils.showOptionDialog(this.windowHost, "Deactivation",
        "Tradeview will deactivate the license and exit.\nYou will be able to activate it again.", -1, 2,
        new velox.common.DialogChoice[] {velox.common.DialogChoice.DEACTIVATE, velox.common.DialogChoice.KEEP_LICENSE},
        velox.common.DialogChoice.DEACTIVATE) == velox.common.DialogChoice.DEACTIVATE) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          LicenseActivation.deactivate(false);
          if (FeatureFlags.deactivationFailed) {
            JOptionPane.showMessageDialog(frame, "Failed to deactivate the license key", "Deactivation",
                2);
          } else {
            try {
              MainPanel.this.provider.dispose();
            } catch (Exception e) {
              Log.error("Error while closing trader:", e);
            }
            MainPanel.this.provider.exit();
          }
        }
      });
    }
  }

  /**
   * Example: current version 7 and stored notification_key 5 give 7; a stored 9 gives 9. On first
   * run the key is seeded with the current version. A failed version lookup returns quietly; any
   * other failure, such as a non-numeric stored key, is logged at debug level.
   */
  private void onOpenFeed() {
    try {
      String platformName = MainPanel.platformSuffix.isEmpty() ? defaultPlatformName : MainPanel.platformSuffix;
      String info = platformName + "-" + VersionInfo.version;
      Log.info("Platform info:" + info);
      int currentVersion;
      try {
        currentVersion = BrandingUtils.getVersionNumber();
      } catch (Exception e) {
        return;
      }
      if (!SettingsStore.hasSetting("notification_key")) {
        SettingsStore.putSetting("notification_key", currentVersion + "");
      }
      int lastCheckedVersion = Math.max(currentVersion,
          Integer.parseInt(SettingsStore.getSetting("notification_key")));
      // Notifications are fetched on a new thread, so the timer thread is not held by the network
      // call.
      Utils.newThread(() -> Notification2.fetchNotifications(lastCheckedVersion, info)).start();
    } catch (Exception ex) {
      Log.debug("check_notifications() error", ex);
    }
  }

  /**
   * The user folder opens on its own thread so a slow desktop call does not block the caller;
   * failure is logged as a warning.
   */
  @Override
  public void zoomToFit() {
    Utils.newThread(() -> {
      File dir = new File(AppPaths.getUserFolder());
      Desktop desktop = Desktop.getDesktop();
      try {
        desktop.open(dir);
        Log.debug("opened user folder");
      } catch (Exception ex) {
        Log.warn("can't open user folder", ex);
      }
    }).start();
  }

  @Override
  public void applyStyle() {
    this.provider.open();
  }

  public void setConnectionVisible(boolean status) {
    this.statusPanel.hideDialog(status);
  }

  public void hideConnection() {
    this.statusPanel.refresh();
  }

  @Override
  public void copyData() {
    (new ChartsRefreshRateDialog(getFrame())).setVisible(true);
  }

  @Override
  public void deleteItem() {
    this.notesWindow.setVisible(true);
  }

  @Override
  public void exportChart() {
    this.symbolsWindow.setVisible(true);
  }

  /**
   * Returns true only when notes were already marked and reset is true; the flag is set and the
   * notes dialog told either way. Example: after clearNotesUpdated, markNotesUpdated(true) gives
   * false, and a second call gives true.
   */
  public boolean markNotesUpdated(boolean reset) {
    boolean res = (this.notesOpen && reset);
    this.notesOpen = true;
    this.notesWindow.onNotesUpdated();
    return res;
  }

  public void clearNotesUpdated() {
    this.notesOpen = false;
  }

  @Override
  public void goToLatest() {
    RestartScheduler.getInstance().restartNow();
  }

  @Override
  public void highlightLevel() {
    SwingUtilities.invokeLater(() -> {
      (new RefreshScheduleDialog(getFrame(),
          (SettingsManager.getInstance().getGeneralSettings()).getRestartSettings()))
          .setVisible(true);
    });
  }

  @Override
  public void reloadSettings() {
    if (this.tradingHandler != null) {
      this.tradingHandler.refresh();
    }
    this.dialogManager.clearAlerts();
  }

  public static String getDefaultPlatformName() {
    return defaultPlatformName;
  }

  /**
   * The strategy's menu is always removed first, so an add replaces any existing entry and a
   * remove leaves none.
   */
  public void updateStrategyMenu(Layer1ApiUserMessageModifyStrategiesMainMenu msg) {
    this.menuBar.removeStrategyMenu(msg.strategyName);
    if (msg.isAdd) {
      this.menuBar.addStrategyMenu(msg.strategyName, msg.menuDescriptionSet);
    }
  }

  /**
   * The color dialog takes the indicator only when both its color scheme and tooltip color are
   * set; the tab manager always does.
   */
  public void addIndicator(Layer1ApiUserMessageModifyIndicator msg) {
    if (msg.indicatorColorScheme != null && msg.defaultTooltipTextColor != null) {
      this.indicatorsWindow.updateIndicator(msg);
    }
    this.chartsManager.addIndicator(msg);
  }

  public void removeIndicator(Layer1ApiUserMessageModifyIndicator msg) {
    this.indicatorsWindow.clearIndicator(msg);
    this.chartsManager.removeIndicator(msg);
  }

  public void addExtraAction(Layer1ApiUserMessageModifyActionToAllInstruments msg) {
    this.chartsManager.applyActionChange(msg);
  }

  /**
   * Closing (open false) first asks Utils.confirmUnsubscribe; opening skips the question. When
   * allowed, the instrument is removed from CrossTradeManager and then from the provider.
   */
  @Override
  public void setTabOpen(String alias, boolean open) {
    InstrumentTracker instrument = this.provider.getInstrument(alias);
    boolean canRemove = true;
    if (!open) {
      canRemove = Utils.confirmUnsubscribe(instrument, this.windowHost);
    }
    if (canRemove) {
      CrossTradeManager.getInstance().removeInstrument(instrument);
      forwardMessage(alias);
    }
  }

  @Override
  public void openNewTab() {
    initialize();
  }

  @Override
  public void sendStrategyMessage(Layer1ApiStrategyMessageSymboled messageForStrategy) {
    this.provider.setContext(messageForStrategy);
  }

  /**
   * Auto-open is off while the displayed tabs are reopened and switched on after.
   */
  public void reloadCharts() {
    this.chartsManager.setAutoOpen(false);
    this.chartsManager.reopenDisplayedTabs();
    this.chartsManager.setAutoOpen(true);
  }

  public void setChartSettings(String alias, ChartSettings settings) {
    this.chartsManager.reopenTab(alias, settings);
  }

  public void setContext(Object context) {
    this.dialogManager.dispatchSoundAlert(context);
  }

  public void resetAlerts() {
    this.dialogManager.resetAlerts();
  }

  public void addColorsListener(ColorsChangedListener colorsChangedListener) {
    synchronized (this.colorsListeners) {
      this.colorsListeners.add(colorsChangedListener);
    }
  }

  public void removeColorsListener(ColorsChangedListener colorsChangedListener) {
    synchronized (this.colorsListeners) {
      this.colorsListeners.remove(colorsChangedListener);
    }
  }

  public String getActiveWorkspaceName() {
    return this.chartsManager.getCurrentTab();
  }

  /**
   * With VersionInfo.enabled the user picks save, don't save or cancel; otherwise the answer stays
   * SAVE but nothing is saved, since saving also needs the flag. A dismissed dialog (null) counts
   * as cancel. Otherwise all tabs close on the event thread before the provider exits, or the JVM
   * exits with status 0 when there is no provider.
   */
  @Override
  public void openDialog() {
    velox.common.DialogChoice answer = velox.common.DialogChoice.SAVE;
    if (VersionInfo.enabled) {
      answer = Utils.showOptionDialog(this.windowHost, "Exit confirmation", "Do you want to save workspace \"" +
          SettingsManager.getInstance().getWorkspaceFileName() + "\" before exit?", 3, 1,
          new velox.common.DialogChoice[] {velox.common.DialogChoice.SAVE, velox.common.DialogChoice.DONT_SAVE,
              velox.common.DialogChoice.CANCEL},
          velox.common.DialogChoice.SAVE);
    }
    if (answer != velox.common.DialogChoice.CANCEL && answer != null) {
      notifyLoaded();
      if (answer == velox.common.DialogChoice.SAVE && VersionInfo.enabled) {
        maximizePanel();
      }
      this.chartsManager.setAutoOpen(false);
      SwingUtilities.invokeLater(() -> {
        this.chartsManager.closeAllTabs();
        if (this.provider != null) {
          this.provider.exit();
        } else {
          System.exit(0);
        }
      });
    }
  }

  @Override
  public List<ChartActions.ItemState> getItems() {
    return null;
  }

  @Override
  public void clearItems() {
    throw new RuntimeException("Not supported");
  }

  /**
   * Runs on the shared executor rather than the caller's thread, and does nothing without a
   * trading callback.
   */
  public void updateProviders(Set<ProviderType> active) {
    if (this.tradingHandler != null)
      SharedExecutor.getInstance().getExecutor().submit(() -> this.tradingHandler.updateProviders(active));
  }

  @Override
  public void saveLayout() {
    showFeedbackDialog();
  }

  @Override
  public void openFeedbackSurvey() {
    if (Desktop.isDesktopSupported()) {
      try {
        Desktop.getDesktop().browse(new URI("https://survey-redirect.example/api/v1/redirect/survey/"
            + FeatureFlags.edition.name()));
      } catch (IOException | URISyntaxException e) {
        Log.error("When providing feedback", e);
        e.printStackTrace();
      }
    } else {
      Log.error("Desktop not supported!");
    }
  }

  /**
   * isSubmitted is read after setVisible returns. Sending runs on a new thread, with the provider
   * flag raised before it starts.
   */
  private void showFeedbackDialog() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        FeedbackDialog dialog = new FeedbackDialog(MainPanel.this.getFrame());
        dialog.setVisible(true);
        if (dialog.isSubmitted()) {
          if (MainPanel.this.provider != null) {
            MainPanel.this.provider.setBookmapVisible(true);
          }
          // the busy state is cleared by the callback once sending has finished
          new Thread(() -> FeedbackSender.send(dialog.getEmail(), dialog.getSubject(), dialog.getMessage(), () -> {
            if (MainPanel.this.provider != null) {
              MainPanel.this.provider.setBookmapVisible(false);
            }
          })).start();
        }
      }
    });
  }

  @Override
  public void reportProblem() {
    ProblemReportDialog dialog = new ProblemReportDialog(getFrame());
    dialog.setVisible(true);
    // Report was pressed: the description and the ticked attachments go to the crash reporter.
    if (dialog.initComponents()) {
      // Sending runs on a separate thread with an empty completion callback.
      Utils.newThread(() -> CrashReporter.sendFeedback(dialog.getDescription(), dialog.saveOptions(),
          dialog.toggleDetails(), () -> {})).start();
    }
  }

  /**
   * The current tab's name is looked up in chartsByAlias; with no chart put for it, a warning
   * message (type 2) is shown instead.
   */
  @Override
  public void takeSnapshot() {
    InstrumentChart chart = this.chartsByAlias.get(this.chartsManager.getCurrentTab());
    if (chart != null) {
      chart.takeSnapshot();
    } else {
      JOptionPane.showMessageDialog(null, "Chart is not available yet", "Not available yet", 2);
    }
  }

  @Override
  public void updateSettings() {
    // Same lookup and fallback message as takeSnapshot.
    InstrumentChart chart = this.chartsByAlias.get(this.chartsManager.getCurrentTab());
    if (chart != null) {
      chart.updateSettings();
    } else {
      JOptionPane.showMessageDialog(null, "Chart is not available yet", "Not available yet", 2);
    }
  }

  @Override
  public void validateInput() {
    PluginCatalog.getPluginStore().showManager(getFrame());
  }

  public void putChart(String alias, InstrumentChart chart) {
    this.chartsByAlias.put(alias, chart);
  }

  public InstrumentChart getChart(String alias) {
    return this.chartsByAlias.get(alias);
  }

  public void removeChart(String alias) {
    this.chartsByAlias.remove(alias);
  }

  /**
   * Needs setMessageDialog to have been called first, since stateHolder starts null; the choice is
   * also kept in the general settings.
   */
  public void setModalityDisabled(boolean disableModal) {
    this.stateHolder.setModal(!disableModal);
    SettingsManager.getInstance().getGeneralSettings().setDialogsModalityDisabled(disableModal);
  }

  public void setMessageDialog(MessageDialog messageDialog) {
    this.stateHolder = messageDialog;
  }

  /**
   * Also depends on an earlier setMessageDialog call.
   */
  public boolean isWorkspaceActive() {
    return this.stateHolder.isDialogVisible();
  }

  /**
   * All threads managed by Threads are stopped before the immediate restart.
   */
  @Override
  public void exitChart() {
    Threads.getInstance().stopAll();
    RestartScheduler.getInstance().restartNow();
  }

  public InstrumentTabManager chartActions() {
    return this.chartsManager;
  }
}
