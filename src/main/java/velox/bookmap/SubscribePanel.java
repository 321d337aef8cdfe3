/*
 * Main window panel for live multi-platform trading, treating provider as a MultiplatformLiveChart
 * throughout. initialize shows a subscribe dialog preselected with the last instrument, stores the
 * settings chosen there and subscribes. clearItems opens the connections dialog and, if the
 * connection list went from empty to non-empty, tells the user to activate one. createMenuBar and
 * setActive recompute whether subscribing is allowed: at least one platform must be listed and
 * every connection must be CONNECTED.
 */
package velox.bookmap;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ObjectUtils;

import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SubscribeInfoCrypto;
import velox.common.Utils;

public class SubscribePanel extends MainPanel {
    /**
     * The last subscribed instrument, all null until the first subscription, is used to preselect
     * it the next time the dialog opens.
     */
    private ProviderType providerType = null;
    private String symbol = null;
    private String exchange = null;
    private String type = null;

    private final JLabel statusLabel;
    private String statusText;

    public SubscribePanel(final BookmapApi api, final WindowContentPanel contentPanel) {
        super(api, contentPanel);
        this.defaultPlatformName = "Multiplatform";

        // statusText is still null here, so the label starts empty.
        this.statusLabel = new JLabel(this.statusText == null ? "" : this.statusText);
        this.menuBar.add(Box.createHorizontalGlue());
        this.menuBar.add(this.statusLabel);
        this.menuBar.finishLayout();
        this.windowHost.setTitle(BrandingUtils.appName);

        // Open the connections dialog on start when no connection is configured yet
        if ("multiplatform".equals(VersionInfo.buildLabel) && SettingsManager.getInstance().getGeneralSettings().getTradingPlatformConnectionSettings()
                .getTradingPlatformConnections().isEmpty()) {
            // Deferred to the event queue so that the dialog opens after the constructor has
            // returned.
            SwingUtilities.invokeLater(this::clearItems);
        }
    }

    @Override
    public void hideWindow() {
        BrandingUtils.showAbout(getFrame());
    }

    @Override
    public List<ChartActions.ItemState> getItems() {
        return ((MultiplatformLiveChart) this.provider).getItemStates();
    }

    @Override
    public void clearItems() {
        // Checked before and after the dialog is shown, to tell whether the user added the first
        // connection.
        boolean isConnectionsListEmpty = SettingsManager.getInstance().getGeneralSettings().getTradingPlatformConnectionSettings()
                .getTradingPlatformConnections().isEmpty();
        new ConnectionsDialog((MultiplatformLiveChart) this.provider, this.getFrame(),
                true, true).setVisible(true);
        boolean isConnectionsListNowEmpty = SettingsManager.getInstance().getGeneralSettings().getTradingPlatformConnectionSettings()
                .getTradingPlatformConnections().isEmpty();
        if (isConnectionsListEmpty && !isConnectionsListNowEmpty) {
            JOptionPane.showMessageDialog(this.getFrame(),
                    "You have configured some connections, now you should activate one.\n" +
                            "To do this open \"Connections\" menu and click on connection you want to activate.",
                    "Connection configured", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    @Override
    protected void initialize() {
        ProviderType[] platforms = ((MultiplatformLiveChart) this.provider).getFeedDirectory().toArray(new ProviderType[0]);
        // With no platforms in the feed directory, nothing happens.
        if (platforms.length > 0) {
            // A build-level handler, when set, replaces the dialog entirely.
            if (BuildFlags.addButtonHandler != null) {
                BuildFlags.addButtonHandler.onAddButtonClick();
            } else {
                SubscribeDialog sd = new SubscribeDialog(this.getFrame(), true, true, platforms, this.provider::getFeaturesByType);
                sd.selectInstrument(this.providerType, this.type, this.exchange, this.symbol);
                sd.setVisible(true);
                if (sd.isSubscribed()) {
                    // Stored upper-cased, so the next dialog is preselected with these values.
                    this.symbol = sd.getSymbol().toUpperCase();
                    this.exchange = sd.getExchange().toUpperCase();
                    this.type = sd.getInstrumentType().toUpperCase();
                    this.providerType = sd.getPlatform();

                    double pips = sd.getPips();
                    double sizeMultiplier = sd.getSizeMultiplier();

                    SubscribeInfo subscribeInfo;

                    // Both NaN means no pips or size multiplier were given, which gives a plain
                    // SubscribeInfo. Otherwise a SubscribeInfoCrypto is built and the pair is
                    // saved in both workspace and general settings. The third argument joins the
                    // instrument type and the platform's programmatic name with "@".
                    if (Double.isNaN(pips) && Double.isNaN(sizeMultiplier)) {
                        subscribeInfo = new SubscribeInfo(this.symbol, this.exchange, this.type + "@" + this.providerType.getProgrammaticName());
                    } else {
                        subscribeInfo = new SubscribeInfoCrypto(this.symbol, this.exchange, this.type + "@" + this.providerType.getProgrammaticName(), pips, sizeMultiplier);
                        SettingsManager.getInstance().getWorkspaceSettings().getCryptoPipsMultiplierSettings().setEntry(this.providerType, this.symbol, this.exchange, this.type, pips, sizeMultiplier);
                        SettingsManager.getInstance().getGeneralSettings().getCryptoPipsMultiplierSettings().setEntry(this.providerType, this.symbol, this.exchange, this.type, pips, sizeMultiplier);
                    }

                    // The chosen history depth is saved in both workspace and general settings
                    // before subscribing.
                    HistoricalDataDepthHolder.HistoricalDepthSetting historicalDataDepth = sd.getHistoricalDepthOption();
                    SettingsManager.getInstance().getWorkspaceSettings().getHistoricalDataDepthSettings().setEntry(historicalDataDepth);
                    SettingsManager.getInstance().getGeneralSettings().getHistoricalDataDepthSettings().setEntry(historicalDataDepth);

                    this.provider.subscribe(subscribeInfo);
                }
                // The dialog is disposed whether or not a subscription was made.
                sd.dispose();
            }
        }
    }

    public void createMenuBar() {
        // Comma-joined short names of every platform that has a connection status;
        // updateSubscribeAllowed treats an empty result as no platforms.
        this.platformSuffix = ((MultiplatformLiveChart) this.provider).getConnectionStatuses().keySet().stream()
                    .map(t -> t.getShortName()).collect(Collectors.joining(","));
        this.chartsManager.updateStatusMessage();
        this.updateSubscribeAllowed();
    }

    @Override
    public void setActive(boolean isActive) {
        super.setActive(isActive);
        this.updateSubscribeAllowed();
    }

    public void updateSubscribeAllowed() {
        // True when no status differs from CONNECTED, which also holds for an empty map; the
        // empty-suffix check covers that case.
        boolean isAllConnectionsOpen = ((MultiplatformLiveChart) this.provider).getConnectionStatuses().values().stream()
                .filter(status -> status.state != MultiplatformLiveChart.ConnectionState.CONNECTED).count() == 0;
        final boolean isActionAllowed = !this.platformSuffix.isEmpty() && isAllConnectionsOpen;
        // The charts manager is updated on the event thread, and subscribing stays off whenever
        // FeatureFlags.subscribeDisabled is set.
        SwingUtilities.invokeLater(() -> {
            this.chartsManager.setConnected(isActionAllowed && !FeatureFlags.subscribeDisabled);
        });
    }

    public void setSubscribing(final boolean isSubscribing) {
        // Both statusText and the label are updated on the event thread.
        SwingUtilities.invokeLater(() -> {
            this.statusText = isSubscribing ? "Subscribing..." : "";
            if (ObjectUtils.allNotNull(this.statusLabel)) {
                this.statusLabel.setText(this.statusText);
            }
        });
    }

    @Override
    public void abortAction() {
        Utils.openInBrowser(AppVersion.current().releaseNotesUrl());
    }
}
