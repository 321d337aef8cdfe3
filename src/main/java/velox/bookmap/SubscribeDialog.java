/*
 * A Swing dialog lets the user pick a platform, instrument type, exchange and symbol, plus tick
 * size, size granularity and historical depth. After it closes, the caller reads the choice
 * through isSubscribed and the getters. The type, exchange and symbol lists are rebuilt from saved
 * subscription groups in the general settings and from the platform's known instruments. A change
 * cascades from platform to type to exchange to symbol through refreshOptions, which ends in
 * updatePipsOptions and updateHistoricalOptions. Symbol edits start a lookup popup and a
 * background pips load, and the suppressEvents flag stops listeners from re-entering while code
 * fills the combos.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.DefaultAndList;
import velox.api.layer1.data.InstrumentCoreInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LookupSubscribeInfo;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SimpleLookupInfo;
import velox.api.layer1.data.SubscribeInfo;
import velox.common.Utils;
import velox.bookmap.HistoricalDataDepthHolder.HistoricalDepthSetting;
import velox.bookmap.HistoricalDataDepthHolder.HistoricalDepthSetting.HistoryInterval;
import velox.bookmap.HistoricalDataDepthHolder.HistoricalDepthSettings;
import velox.config.beans.CryptoPipsMultiplierSettings.CryptoPipsMultiplierSettingsEntry;
import velox.config.beans.SubscriptionDialogSettings.SubscriptionDialogGroup;

public class SubscribeDialog extends BaseDialog {
	
	/**
	 * Per-dialog single thread, so pips loads run one at a time in queue order. After dispose
	 * shuts it down, execute throws RejectedExecutionException, which updatePipsOptions catches
	 * and logs.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Counts queued pips requests. Each load decrements it when it starts and only goes on at
	 * zero, so only the newest queued request does work. Example: two quick edits queue A and B
	 * and the count reaches 2; A decrements to 1 and returns, then B decrements to 0 and loads.
	 */
	private AtomicInteger pendingPipsRequests = new AtomicInteger();
	
	@Override
	public void dispose() {
		// Tasks already queued still run, but any new updatePipsOptions call after this point is
		// rejected.
		executor.shutdown();
		super.dispose();
	}
	
	/**
	 * Orders groups newest first by negating Long.compare, so a group with timestamp 200 sorts
	 * before one with 100. Groups built from knownInstruments carry timestamp 0, so they sort
	 * after saved ones.
	 */
	private static final Comparator<SubscriptionDialogGroup> groupComparator =
			(g1, g2) -> -Long.compare(g1.getTimestamp(), g2.getTimestamp());
	
	private final ProviderType[] platforms;
	private final Function<ProviderType, Layer1ApiProviderSupportedFeatures> featuresProvider;

	/**
	 * Set to true only by the Subscribe button, which Enter also clicks. Cancel and closing the
	 * window leave it false.
	 */
	private boolean subscribed = false;

	public SubscribeDialog(Frame frame, boolean modal, boolean processKeyEvents,
			ProviderType[] platforms,
			Function<ProviderType, Layer1ApiProviderSupportedFeatures> featuresProvider) {
		super(frame, modal, processKeyEvents);
		this.platforms = platforms;
		this.featuresProvider = featuresProvider;
		
		
		setResizable(false);
		setName("subscribe-dialog");
		setTitle("Subscribe");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		// Two columns hold label and field. Rows 1 to 9 hold platform, type, exchange, symbol, the
		// advanced header, history, tick size, granularity and the buttons; rows 0 and 10 are
		// 10-pixel padding.
		gbl_contentPane.columnWidths = new int[] { 150, 200, 0 };
		gbl_contentPane.rowHeights = new int[] { 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0 };
		gbl_contentPane.columnWeights = new double[] { 0.0, 1d, Double.MIN_VALUE };
		gbl_contentPane.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				Double.MIN_VALUE };

		getContentPane().setLayout(gbl_contentPane);

		symbolLabel = new JLabel("Symbol:");

		GridBagConstraints gbc_lblSymbol = new GridBagConstraints();
		gbc_lblSymbol.anchor = GridBagConstraints.WEST;
		gbc_lblSymbol.insets = new Insets(0, 10, 5, 5);
		gbc_lblSymbol.gridx = 0;
		gbc_lblSymbol.gridy = 4;
		getContentPane().add(symbolLabel, gbc_lblSymbol);
		
		// Holds lookup results shown under the symbol combo; refreshLookup clears, fills and shows
		// it.
		JPopupMenu symbolPopup = new JPopupMenu();
		
		symbolCombo = new JComboBox<>();
		symbolCombo.setName("symbol-combo-box");
		// Editable so the user can type symbols that are not in the saved list; getSymbol reads
		// the editor text, not the selection.
		symbolCombo.setEditable(true);

		GridBagConstraints gbc_cbSymbol = new GridBagConstraints();
		gbc_cbSymbol.insets = new Insets(0, 0, 5, 10);
		gbc_cbSymbol.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbSymbol.gridx = 1;
		gbc_cbSymbol.gridy = 4;
		getContentPane().add(symbolCombo, gbc_cbSymbol);
		// The renderer gets the dialog so it can read symbolCombo's editable state and width.
		symbolCombo.setRenderer(new SymbolCellRenderer(this));

		// Shared by the editor's document listener. It returns while suppressEvents is raised, so
		// text set by code in the middle of a rebuild does not trigger a recompute halfway
		// through.
		ActionListener optionsUpdater = ev -> {
			if (suppressEvents) {
				return;
			}
			updatePipsOptions();
			updateHistoricalOptions();
		};
		((JTextComponent) symbolCombo.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				refreshLookup();
				optionsUpdater.actionPerformed(null);
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				refreshLookup();
				optionsUpdater.actionPerformed(null);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				optionsUpdater.actionPerformed(null);
			}
			
			// Does nothing when the platform has no lookupInfo. Otherwise the query runs on the
			// static lookupExecutor, off the event thread. The popup is cleared, one item is added
			// per result and the popup is shown, each through invokeLater. Because invokeLater
			// runs tasks in posting order, the clear always comes before the adds and the show.
			private void refreshLookup() {
				Layer1ApiProviderSupportedFeatures features = featuresProvider.apply((ProviderType) platformCombo.getSelectedItem());
				if (features.lookupInfo == null) {
					return;
				}
				
				lookupExecutor.execute(() -> {
					JTextComponent editor = (JTextComponent) symbolCombo.getEditor().getEditorComponent();
					// Checked when the task runs, so a lookup only shows results while the user is
					// typing in the editor.
					if (editor.hasFocus()) {
						SwingUtilities.invokeLater(() -> {
							symbolPopup.setVisible(false);
							symbolPopup.removeAll();
						});

						// The query uses the upper-cased text, and the same text is compared with
						// the chosen result's symbol below.
						String text = editor.getText().toUpperCase();
						String exchange = exchangeCombo.getSelectedItem() == null ? null : exchangeCombo.getSelectedItem().toString();
						String type = typeCombo.getSelectedItem() == null ? null : typeCombo.getSelectedItem().toString();
						List<LookupSubscribeInfo> lookup = ((SimpleLookupInfo) features.lookupInfo).get(
								new SubscribeInfo(text, exchange, type));
						
						for (LookupSubscribeInfo info : lookup) {
							SwingUtilities.invokeLater(() -> {
								JMenuItem comp = new JMenuItem(info.description);
								comp.setEnabled(info.enabled);
								comp.addActionListener(ev ->  {
									// Picking a result equal to the typed text does nothing.
									// Otherwise the type and exchange (when enabled and non-null)
									// and the symbol are set with suppressEvents raised. This
									// makes refreshOptions and optionsUpdater return early, and
									// pips and history are then recomputed once.
									if (!info.symbol.equals(text)) {
										suppressEvents = true;
										if (typeCombo.isEnabled() && info.type != null) {
											typeCombo.setSelectedItem(info.type);
										}
										if (exchangeCombo.isEnabled() && info.exchange != null) {
											exchangeCombo.setSelectedItem(info.exchange);
										}
										editor.setText(info.symbol);
										suppressEvents = false;
										updatePipsOptions();
										updateHistoricalOptions();
									}
								});
								symbolPopup.add(comp);
							});
						}
						// Re-checked on the event thread because the dialog may have closed.
						// requestFocus gives focus back to the editor so typing can continue while
						// the popup is open.
						if (editor.hasFocus() && editor.isShowing()) {
							SwingUtilities.invokeLater(() -> {
								if (editor.isShowing() && symbolCombo.isShowing()) {
									symbolPopup.show(symbolCombo, 0, symbolCombo.getHeight());
									editor.requestFocus();
								}
							});
						}
					}
				});
			}
			
		});

		exchangeLabel = new JLabel("Exchange:");
		GridBagConstraints gbc_lblExchange = new GridBagConstraints();
		gbc_lblExchange.anchor = GridBagConstraints.WEST;
		gbc_lblExchange.insets = new Insets(0, 10, 5, 5);
		gbc_lblExchange.gridx = 0;
		gbc_lblExchange.gridy = 3;
		getContentPane().add(exchangeLabel, gbc_lblExchange);

		exchangeCombo = new JComboBox<>();
		exchangeCombo.setName("exchange-combo-box");
		// An exchange change rebuilds only the symbol list.
		exchangeCombo.addActionListener(ev -> refreshOptions(false, false));
		exchangeCombo.setEditable(true);

		GridBagConstraints gbc_cbExchange = new GridBagConstraints();
		gbc_cbExchange.insets = new Insets(0, 0, 5, 10);
		gbc_cbExchange.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbExchange.gridx = 1;
		gbc_cbExchange.gridy = 3;
		getContentPane().add(exchangeCombo, gbc_cbExchange);

		typeLabel = new JLabel("Type:");
		GridBagConstraints gbc_lblType = new GridBagConstraints();
		gbc_lblType.anchor = GridBagConstraints.WEST;
		gbc_lblType.insets = new Insets(0, 10, 5, 5);
		gbc_lblType.gridx = 0;
		gbc_lblType.gridy = 2;
		getContentPane().add(typeLabel, gbc_lblType);

		typeCombo = new JComboBox<>();
		typeCombo.setName("type-combo-box");
		// A type change rebuilds the exchange and symbol lists but keeps the type list.
		typeCombo.addActionListener(ev -> refreshOptions(true, false));
		typeCombo.setEditable(true);

		GridBagConstraints gbc_cbType = new GridBagConstraints();
		gbc_cbType.insets = new Insets(0, 0, 5, 10);
		gbc_cbType.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbType.gridx = 1;
		gbc_cbType.gridy = 2;
		getContentPane().add(typeCombo, gbc_cbType);

		platformLabel = new JLabel("Platform:");
		GridBagConstraints gbc_lblPlatform = new GridBagConstraints();
		gbc_lblPlatform.anchor = GridBagConstraints.WEST;
		gbc_lblPlatform.insets = new Insets(0, 10, 5, 5);
		gbc_lblPlatform.gridx = 0;
		gbc_lblPlatform.gridy = 1;
		getContentPane().add(platformLabel, gbc_lblPlatform);

		platformCombo = new JComboBox<>();
		platformCombo.setName("platform-combo-box");
		platformCombo.addActionListener(ev -> {
			// The enabled state must be updated first, because refreshOptions only rebuilds the
			// type and exchange lists of combos that are enabled.
			updateFieldEnabledState();
			refreshOptions(true, true);
		});
		platformCombo.setModel(new DefaultComboBoxModel<>(platforms));

		GridBagConstraints gbc_cbPlatform = new GridBagConstraints();
		gbc_cbPlatform.insets = new Insets(0, 0, 5, 10);
		gbc_cbPlatform.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbPlatform.gridx = 1;
		gbc_cbPlatform.gridy = 1;
		getContentPane().add(platformCombo, gbc_cbPlatform);

		subscribeButton = new JButton("Subscribe");
		subscribeButton.setName("subscribe-button");
		// The caller reads the selection through the getters after dispose.
		subscribeButton.addActionListener(ev -> {
			subscribed = true;
			dispose();
		});
		
		advancedLabel = new JLabel("Advanced options");
		GridBagConstraints gbc_lblAdvanced = new GridBagConstraints();
		gbc_lblAdvanced.gridwidth = 2;
		gbc_lblAdvanced.anchor = GridBagConstraints.ABOVE_BASELINE;
		gbc_lblAdvanced.insets = new Insets(10, 0, 5, 0);
		gbc_lblAdvanced.gridx = 0;
		gbc_lblAdvanced.gridy = 5;
		getContentPane().add(advancedLabel, gbc_lblAdvanced);
		
		historicalLabel = new JLabel("Add historical data:");
		GridBagConstraints gbc_lblPips = new GridBagConstraints();
		gbc_lblPips.anchor = GridBagConstraints.WEST;
		gbc_lblPips.insets = new Insets(0, 10, 5, 5);
		gbc_lblPips.gridx = 0;
		gbc_lblPips.gridy = 6;
		getContentPane().add(historicalLabel, gbc_lblPips);
		
		historicalCombo = new JComboBox<>();
		GridBagConstraints gbc_cbPips = new GridBagConstraints();
		gbc_cbPips.insets = new Insets(0, 0, 5, 10);
		gbc_cbPips.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbPips.gridx = 1;
		gbc_cbPips.gridy = 6;
		getContentPane().add(historicalCombo, gbc_cbPips);
		historicalCombo.addActionListener(ev -> {
			// The listener returns while updateHistoricalOptions repopulates the combo, so adding
			// items does not open the time popup.
			if (suppressEvents) {
				return;
			}
			HistoricalDepthSetting option = (HistoricalDepthSetting) historicalCombo.getSelectedItem();
			if (option.calculationMode == HistoryInterval.FROM_LOCAL_TIME) {
				// A customTimeMinutes of -1 means unset, so the popup starts at 0. The chosen
				// minutes are written into the selected option object, and the repaint refreshes
				// its label.
				int time = option.customTimeMinutes == -1 ? 0 : option.customTimeMinutes;
				new TimeSelectPopup(time, minutes -> {
					option.customTimeMinutes = minutes;
					historicalCombo.repaint();
				}).show(historicalCombo, 0, -10);
			} else if (option.calculationMode == HistoryInterval.FROM_TRADING_START) {
			}
		});
		
		tickSizeLabel = new JLabel("Tick size:");
		tickSizeLabel.setToolTipText(
				"<html>In Crypto, data is reported with very small tick size.<br>In order to display it in Bookmap, we have to map tick size to something larger</html>");
		GridBagConstraints gbc_lblTickSize = new GridBagConstraints();
		gbc_lblTickSize.anchor = GridBagConstraints.WEST;
		gbc_lblTickSize.insets = new Insets(0, 10, 5, 5);
		gbc_lblTickSize.gridx = 0;
		gbc_lblTickSize.gridy = 7;
		gbc_lblTickSize.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(tickSizeLabel, gbc_lblTickSize);
		
		tickSizeCombo = new JComboBox<>();
		GridBagConstraints gbc_cbTickSize = new GridBagConstraints();
		gbc_cbTickSize.insets = new Insets(0, 0, 5, 10);
		gbc_cbTickSize.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbTickSize.gridx = 1;
		gbc_cbTickSize.gridy = 7;
		getContentPane().add(tickSizeCombo, gbc_cbTickSize);

		sizeGranularityLabel = new JLabel("Size granularity:");
		sizeGranularityLabel
				.setToolTipText("<html>Size is rounded to this value to decrease"
						+ " amount of data.<br>Lower parameters provide better performance</html>");
		GridBagConstraints gbc_lblSizeGranularity = new GridBagConstraints();
		gbc_lblSizeGranularity.anchor = GridBagConstraints.WEST;
		gbc_lblSizeGranularity.insets = new Insets(0, 10, 5, 5);
		gbc_lblSizeGranularity.gridx = 0;
		gbc_lblSizeGranularity.gridy = 8;
		gbc_lblSizeGranularity.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(sizeGranularityLabel, gbc_lblSizeGranularity);

		sizeGranularityCombo = new JComboBox<>();
		GridBagConstraints gbc_cbSizeGranularity = new GridBagConstraints();
		gbc_cbSizeGranularity.insets = new Insets(0, 0, 5, 10);
		gbc_cbSizeGranularity.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbSizeGranularity.gridx = 1;
		gbc_cbSizeGranularity.gridy = 8;
		getContentPane().add(sizeGranularityCombo, gbc_cbSizeGranularity);

		GridBagConstraints gbc_subscribeButton = new GridBagConstraints();
		gbc_subscribeButton.fill = GridBagConstraints.HORIZONTAL;
		gbc_subscribeButton.insets = new Insets(0, 10, 5, 5);
		gbc_subscribeButton.gridx = 0;
		gbc_subscribeButton.gridy = 9;
		getContentPane().add(subscribeButton, gbc_subscribeButton);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(ev -> {
			subscribed = false;
			dispose();
		});
		GridBagConstraints gbc_cancelButton = new GridBagConstraints();
		gbc_cancelButton.insets = new Insets(0, 0, 5, 10);
		gbc_cancelButton.fill = GridBagConstraints.HORIZONTAL;
		gbc_cancelButton.gridx = 1;
		gbc_cancelButton.gridy = 9;
		getContentPane().add(cancelButton, gbc_cancelButton);

		// refreshOptions posts its work with invokeLater, so the lists fill after the constructor
		// returns. The selectAll posted next runs after that, on the symbol it sets.
		updateFieldEnabledState();

		refreshOptions(true, true);
		
		SwingUtilities.invokeLater(() -> symbolCombo.getEditor().selectAll());

		pack();
	}
	
	/**
	 * Static, so lookups from every dialog instance share one thread and run one after another.
	 */
	private static final ExecutorService lookupExecutor = Executors.newSingleThreadExecutor();
	
	/**
	 * Raised while code fills or sets combos, so refreshOptions, optionsUpdater and the historical
	 * listener return early instead of recursing.
	 */
	private boolean suppressEvents = false;
	/**
	 * Package-private so SymbolCellRenderer can read it.
	 */
	JComboBox<String> symbolCombo;
	private JComboBox<String> exchangeCombo;
	private JComboBox<String> typeCombo;
	private JComboBox<ProviderType> platformCombo;
	private JLabel platformLabel;
	private JLabel typeLabel;
	private JLabel exchangeLabel;
	private JLabel symbolLabel;
	private JLabel historicalLabel;
	private JComboBox<HistoricalDepthSetting> historicalCombo;
	private JLabel tickSizeLabel;
	private JComboBox<Object> tickSizeCombo;
	private JLabel sizeGranularityLabel;
	private JLabel advancedLabel;
	private JComboBox<Object> sizeGranularityCombo;
	private JButton subscribeButton;
	
	private void updatePipsOptions() {
		ProviderType platform = getPlatform();
		String symbol = getSymbol();
		String exchange = getExchange();
		String type = getInstrumentType();
		Layer1ApiProviderSupportedFeatures features = featuresProvider.apply(platform);
		CryptoPipsMultiplierSettingsEntry workspace = SettingsManager.getInstance()
				.getWorkspaceSettings().getCryptoPipsMultiplierSettings().getEntry(platform, symbol, exchange, type);
		CryptoPipsMultiplierSettingsEntry general = SettingsManager.getInstance()
				.getGeneralSettings().getCryptoPipsMultiplierSettings().getEntry(platform, symbol, exchange, type);
		// The workspace entry wins over the general one; with neither, entry is null and the
		// provider defaults are used.
		CryptoPipsMultiplierSettingsEntry entry = ObjectUtils.firstNonNull(workspace, general);
		// With a blank symbol both combos show a disabled AUTO. The increment plus a queued
		// decrement keeps the count above zero while any earlier queued load runs, so that load
		// returns instead of overwriting AUTO.
		if (StringUtils.isBlank(symbol)) {
			tickSizeCombo.removeAllItems();
			tickSizeCombo.addItem("AUTO");
			tickSizeCombo.setEnabled(false);
			sizeGranularityCombo.removeAllItems();
			sizeGranularityCombo.addItem("AUTO");
			sizeGranularityCombo.setEnabled(false);
			pendingPipsRequests.incrementAndGet();
			try {
				executor.execute(pendingPipsRequests::decrementAndGet);
			} catch (RejectedExecutionException e) { // executor is shut down once the dialog is disposed
				Log.info("Failed to queue pips/multiplier reset (dialog closed?)");
			}
			return;
		}
		// The same formatter builds the items and the selected value, so setSelectedItem finds an
		// exact string match. Up to 10 fraction digits keeps small ticks such as 0.00001 from
		// rounding.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(10);

		SubscribeInfo info = new SubscribeInfo(symbol, exchange, type);


		// Subscribe stays disabled until the load posts its results, so getPips is not read
		// against the placeholder item.
		tickSizeCombo.removeAllItems();
		tickSizeCombo.addItem("Loading...");
		tickSizeCombo.setEnabled(false);
		subscribeButton.setEnabled(false);
		
		int requestNumber = pendingPipsRequests.incrementAndGet();
		
		Log.info("Going to send pips requests to executor. Symbol "+symbol+" Pips request counter: "+requestNumber);
		
		try {
			executor.execute(() -> loadPipsAndMultipliers(symbol, features, entry, df, info));
		} catch (RejectedExecutionException e) { // executor is shut down once the dialog is disposed
			Log.info("Failed to queue pips/multiplier loading (dialog closed?)");
		}
		
	}

	private void loadPipsAndMultipliers(String symbol, Layer1ApiProviderSupportedFeatures features,
			CryptoPipsMultiplierSettingsEntry entry, DecimalFormat df, SubscribeInfo info) {
		// A non-zero count means a newer request is queued behind this one, so this one skips and
		// leaves the work to the newer request.
		if (pendingPipsRequests.decrementAndGet() != 0) {
			Log.info("Not loading pips and muliplier for " + symbol + ". Symbol was changed after previous call end");
			return;
		}

		// The provider functions are called on the executor thread, so a slow call does not block
		// the UI. A null function or a null result both mean the value is not available.
		DefaultAndList<Double> pips = features.pipsFunction == null ? null : features.pipsFunction.apply(info);
		boolean pipsAreAvailable = pips != null;

		DefaultAndList<Double> sizeMultiplier = features.sizeMultiplierFunction == null ? null
				: features.sizeMultiplierFunction.apply(info);
		boolean sizeMultiplierIsAvailable = sizeMultiplier != null;

		// Checked again after the provider calls: if the symbol changed while they ran, their
		// results are dropped.
		if (pendingPipsRequests.get() != 0) {
			return;
		}

		SwingUtilities.invokeLater(() -> {
			if (pipsAreAvailable) {
				tickSizeCombo.removeAllItems();
				// Items keep valueOptions order; getPips and getSizeMultiplier map the selected
				// index back into that list.
				for (double candidatePips : pips.valueOptions) {
					tickSizeCombo.addItem(df.format(candidatePips));
				}

				double currentPips = (entry == null) ? pips.valueDefault : entry.pips;
				tickSizeCombo.setSelectedItem(df.format(currentPips));
			} else {
				tickSizeCombo.removeAllItems();
				tickSizeCombo.addItem("AUTO");
			}

			tickSizeCombo.setEnabled(pipsAreAvailable);
			tickSizeLabel.setEnabled(pipsAreAvailable);
			subscribeButton.setEnabled(true);
			
			if (sizeMultiplierIsAvailable) {
				sizeGranularityCombo.removeAllItems();
				for (double candidateSizeMultiplier : sizeMultiplier.valueOptions) {
					// Granularity is shown as the reciprocal of the multiplier: multiplier 100
					// shows as 0.01 and multiplier 0.1 as 10. The selected value is converted the
					// same way so it matches an item.
					sizeGranularityCombo.addItem(df.format(1. / candidateSizeMultiplier));
				}

				double currentSizeMultiplier = (entry == null) ? sizeMultiplier.valueDefault : entry.sizeMultiplier;
				sizeGranularityCombo.setSelectedItem(df.format(1. / currentSizeMultiplier));
			} else {
				sizeGranularityCombo.removeAllItems();
				sizeGranularityCombo.addItem("AUTO");
			}
			sizeGranularityCombo.setEnabled(sizeMultiplierIsAvailable);
			sizeGranularityLabel.setEnabled(sizeMultiplierIsAvailable);
			subscribeButton.setEnabled(true);
		});

	}
	
	/**
	 * The stored setting is looked up in this order: an exact workspace entry, then an exact
	 * general entry, then the last workspace entry for the type, then the last general entry. If
	 * none is found, FROM_TRADING_START with unset minutes is used. The list then offers only the
	 * intervals allowed by the hour limits.
	 */
	private void updateHistoricalOptions() {
		ProviderType platform = getPlatform();
		Layer1ApiProviderSupportedFeatures features = featuresProvider.apply(platform);
		
		String symbol = getSymbol().toUpperCase();
		String exchange = getExchange().toUpperCase();
		// The type key carries the platform after "@": type "future" on a platform with
		// programmatic name "p" gives "FUTURE@p".
		String type = getInstrumentType().toUpperCase() + "@" + getPlatform().getProgrammaticName();

		HistoricalDepthSettings workspace = SettingsManager.getInstance()
				.getWorkspaceSettings().getHistoricalDataDepthSettings();
		HistoricalDepthSettings general = SettingsManager.getInstance()
				.getGeneralSettings().getHistoricalDataDepthSettings();
		
		HistoricalDepthSetting option = ObjectUtils.firstNonNull(
				workspace.findEntry(symbol, exchange, type),
				general.findEntry(symbol, exchange, type));
		
		if (option == null) {
			option = workspace.getLastEntry(type);
		}
		
		if (option == null) {
			option = general.getLastEntry(type);
		}
		
		if (option == null) {
			option = new HistoricalDepthSetting("", "", "",
					HistoryInterval.FROM_TRADING_START, -1);
		}
		
		HistoryInterval lastSelected = option.calculationMode;
		
		// Trading start is not offered when it is unknown, so a stored FROM_TRADING_START
		// preselects INTERVAL_1H instead.
		if (lastSelected == HistoryInterval.FROM_TRADING_START && !features.tradingStartKnown) {
			lastSelected = HistoryInterval.INTERVAL_1H;
		}
		
		// The local limit comes from the "LOCAL" key of the flag map and the cloud limit is
		// resolved per instrument, both defaulting to 0. DXDEMO forces both to 0.
		int localHours = FeatureFlags.historicalDepthHours.getOrDefault("LOCAL", 0);
		int cloudHours = Utils.getForInstrument(FeatureFlags.historicalDepthHours, 0, new InstrumentCoreInfo(getSymbol(), getExchange(),
				getInstrumentType() + "@" + platform.getProgrammaticName()));
		if (platform == ProviderType.DXDEMO) {
			localHours = 0;
			cloudHours = 0;
		}
		int maxHours = Math.max(localHours, cloudHours);
		
		// Example: maxHours 2 gives 7,200,000,000,000 ns.
		long maxDuration = TimeUnit.HOURS.toNanos(maxHours);
		
		// Raised so the historical listener ignores the selection changes caused by removing and
		// adding items.
		suppressEvents = true;
		
		historicalCombo.removeAllItems();
		
		for (HistoryInterval interval : HistoryInterval.values()) {
			if (interval == HistoryInterval.FROM_TRADING_START && !features.tradingStartKnown) {
				continue;
			}
			// An interval is listed when its duration fits maxDuration. When maxDuration is 0,
			// only NONE can be listed, and only if its duration is not positive.
			if (interval.duration <= maxDuration
					&& (maxDuration > 0 || interval == HistoryInterval.NONE)) {
				// Each item carries the hour limits for its label and the stored custom minutes,
				// so a FROM_LOCAL_TIME choice keeps the previous time.
				HistoricalDepthOption newOption = new HistoricalDepthOption(symbol, exchange, type,
						interval, option.customTimeMinutes, localHours, cloudHours);
				historicalCombo.addItem(newOption);
				// The matching new item replaces option so it can be selected. If nothing matches,
				// option is not in the list, so the non-editable combo keeps its first item
				// selected.
				if (interval == lastSelected) {
					option = newOption;
				}
			}
		}
		
		historicalCombo.setSelectedItem(option);

		suppressEvents = false;
	}
	
	/**
	 * A history setting that also carries the local and cloud hour limits, used to build its label
	 * in the combo.
	 */
	public static class HistoricalDepthOption extends HistoricalDepthSetting {
		private final int localHours;
		private final int cloudHours;
		
		@SuppressWarnings("unused")
		private HistoricalDepthOption() {
			this(null, null, null, null, 0, 0, 0);
		}
		
		public HistoricalDepthOption(String symbol, String exchange, String providerWithType,
				HistoryInterval calculationMode, int customTimeMinutes,
				int localHours, int cloudHours) {
			super(symbol, exchange, providerWithType, calculationMode, customTimeMinutes);
			this.localHours = localHours;
			this.cloudHours = cloudHours;
		}
		
		@Override
		public String toString() {
			if (calculationMode.duration == 0) {
				return super.toString();
			}
			// The interval's hours are capped by each limit, and any part that comes to zero is
			// dropped. Example: a 24-hour interval with local 6 and cloud 12 gives "6h local/12h
			// cloud". With local 0 it gives "12h cloud", and with both 0 it gives null.
			long hours = TimeUnit.NANOSECONDS.toHours(calculationMode.duration);
			
			long localHoursAccepted = Math.min(hours, localHours);
			long cloudHoursAccepted = Math.min(hours, cloudHours);
			
			String local = localHoursAccepted == 0 ? null : localHoursAccepted + "h local";
			String cloud = cloudHoursAccepted == 0 ? null : cloudHoursAccepted + "h cloud";
			
			if (local != null && cloud != null) {
				return local + "/" + cloud;
			} else {
				return ObjectUtils.firstNonNull(local, cloud);
			}
		}
	}
	
	/**
	 * Pre-fills the dialog for an instrument. Saved groups are narrowed in turn by platform, then
	 * type and exchange when the platform uses them, then symbol. At the first step that leaves
	 * nothing, the lists are rebuilt from that level and the method stops. Otherwise the symbol is
	 * set using the spelling of the newest matching group.
	 */
	public void selectInstrument(ProviderType platform, String type, String exchange, String symbol) {
		Set<SubscriptionDialogGroup> unsortedSubscriptionGroups = SettingsManager.getInstance().getGeneralSettings()
				.getSubscriptionDialogSettings().getSubscriptionGroups();
		final Set<SubscriptionDialogGroup> subscriptionGroups;
		// The copy is taken under the shared set's monitor, the same lock that
		// addSubscriptionGroup and the remove methods hold.
		synchronized(unsortedSubscriptionGroups) {
			subscriptionGroups = new HashSet<>(unsortedSubscriptionGroups);
		}

		// A platform not offered by this dialog leaves it unchanged.
		if (!Arrays.asList(platforms).contains(platform)) {
			return;
		}

		// Selecting the platform fires its listener, which updates the enabled state and posts a
		// refreshOptions.
		platformCombo.setSelectedItem(platform);

		subscriptionGroups.removeIf(group -> group.getPlatform() == null || group.getType() == null);
		subscriptionGroups.removeIf(group -> group.getPlatform() != platform);
		Layer1ApiProviderSupportedFeatures features = featuresProvider.apply(platform);
		
		if (features.typeUsedForSubscription) {
			subscriptionGroups.removeIf(group -> !group.getType().equalsIgnoreCase(type));
			if (subscriptionGroups.isEmpty()) {
				refreshOptions(true, true);
				return;
			}
			setInstrumentType(type);
		}
		
		if (features.exchangeUsedForSubscription) {
			// The exchange is matched by case-insensitive containment, not equality: a stored
			// "ABC" matches a requested "b".
			subscriptionGroups.removeIf(group -> !StringUtils.containsIgnoreCase(group.getExhange(), exchange));
			if (subscriptionGroups.isEmpty()) {
				refreshOptions(true, false);
				return;
			}
			setExchange(exchange);
		}

		subscriptionGroups.removeIf(group -> !group.getSymbol().equalsIgnoreCase(symbol));
		if (subscriptionGroups.isEmpty()) {
			refreshOptions(false, false);
			return;
		}
		// Among the matching groups, sorting by groupComparator picks the newest one's symbol
		// spelling.
		Optional<SubscriptionDialogGroup> bestGroup = subscriptionGroups.stream()
				.filter(group -> group.getSymbol().equalsIgnoreCase(symbol))
				.sorted(groupComparator).findFirst();
		setSymbol(bestGroup.isPresent() ? bestGroup.get().getSymbol() : symbol);
	}
	
	// rebuilds the type, exchange and symbol lists from the saved subscriptions of the selected platform
	private void refreshOptions(boolean typeOrPlatformChanged, boolean platformChanged) {
		// The flags choose which lists are rebuilt: platformChanged rebuilds the type list,
		// typeOrPlatformChanged the exchange list, and the symbol list is always rebuilt.
		// suppressEvents is raised at once but lowered only inside the deferred task. Any call
		// made before that task finishes, including those caused by the rebuild itself, is
		// therefore dropped.
		if (suppressEvents) {
			return;
		}
		suppressEvents = true;
		
		SwingUtilities.invokeLater(() -> {
			Set<SubscriptionDialogGroup> unsortedSubscriptionGroups = SettingsManager.getInstance().getGeneralSettings()
					.getSubscriptionDialogSettings().getSubscriptionGroups();
			final Set<SubscriptionDialogGroup> subscriptionGroups;
			synchronized(unsortedSubscriptionGroups) {
				// The TreeSet orders the copy by the group's natural ordering, and distinct()
				// keeps first occurrences, so each list follows that order.
				subscriptionGroups = new TreeSet<>(unsortedSubscriptionGroups);
			}
			
			ProviderType platform = getPlatform();
			subscriptionGroups.removeIf(g -> g.getPlatform() != platform);
			Layer1ApiProviderSupportedFeatures features = featuresProvider.apply(platform);
			// Known instruments get timestamp 0, so saved groups are preferred when preselecting.
			// add keeps an existing group the TreeSet considers equal.
			if (features.knownInstruments != null) {
				for (SubscribeInfo info : features.knownInstruments) {
					subscriptionGroups.add(new SubscriptionDialogGroup(info.symbol, info.exchange,
							info.type, platform, 0));
				}
			}
			
			if (typeCombo.isEnabled()) {
				if (platformChanged) {
					// The old type is restored when the platform has no groups, so a typed value
					// survives the clear.
					String oldType = getInstrumentType();
					((DefaultComboBoxModel<String>) typeCombo.getModel()).removeAllElements();
					subscriptionGroups.stream().map(SubscriptionDialogGroup::getType).distinct()
							.forEach(symbol -> ((DefaultComboBoxModel<String>) typeCombo.getModel()).addElement(symbol));
					if (!subscriptionGroups.isEmpty()) {
						setInstrumentType(subscriptionGroups.stream().sorted(groupComparator).findFirst().get().getType());
					} else {
						setInstrumentType(oldType);
					}
				}
				// Narrows the groups to the selected type before the exchange stage, so the
				// exchange list only shows exchanges for that type.
				subscriptionGroups.removeIf(g -> !g.getType().equals(getInstrumentType()));
			}

			if (exchangeCombo.isEnabled()) {
				if (typeOrPlatformChanged) {
					String oldExchange = getExchange();
					((DefaultComboBoxModel<String>) exchangeCombo.getModel()).removeAllElements();
					subscriptionGroups.stream().map(SubscriptionDialogGroup::getExhange).distinct()
							.forEach(exchange -> ((DefaultComboBoxModel<String>) exchangeCombo.getModel()).addElement(exchange));
					if (!subscriptionGroups.isEmpty()) {
						setExchange(subscriptionGroups.stream().sorted(groupComparator).findFirst().get().getExhange());
					} else {
						setExchange(oldExchange);
					}
				}
				// Objects.equals is used because a group's exchange may be null.
				subscriptionGroups.removeIf(g -> !Objects.equals(g.getExhange(), getExchange()));
			}

			String oldSymbol = getSymbol();
			((DefaultComboBoxModel<String>) symbolCombo.getModel()).removeAllElements();
			subscriptionGroups.stream().map(SubscriptionDialogGroup::getSymbol).distinct()
					.forEach(symbol -> ((DefaultComboBoxModel<String>) symbolCombo.getModel()).addElement(symbol));
			// The typed symbol is kept when there is nothing to choose from or when it matches a
			// group, with the spelling taken from the newest match. Otherwise the newest group's
			// symbol is used.
			if (subscriptionGroups.isEmpty()
					|| subscriptionGroups.stream().anyMatch(g -> g.getSymbol().equalsIgnoreCase(oldSymbol))) {
				Optional<SubscriptionDialogGroup> bestGroup = subscriptionGroups.stream()
						.filter(g -> g.getSymbol().equalsIgnoreCase(oldSymbol)).sorted(groupComparator).findFirst();
				setSymbol(bestGroup.isPresent() ? bestGroup.get().getSymbol() : oldSymbol);
			} else {
				setSymbol(subscriptionGroups.stream().sorted(groupComparator).findFirst().get().getSymbol());
			}

			// Lowered before the two updates so their own suppressEvents checks pass.
			suppressEvents = false;
			updatePipsOptions();
			updateHistoricalOptions();
		});
	}

	/**
	 * Enables the exchange and type fields according to the platform's features. A disabled field
	 * gets a fixed value that the getters still return: exchange "AUTO", and a type chosen from
	 * the platform constant, falling back to "AUTO".
	 */
	private void updateFieldEnabledState() {
		ProviderType platform = getPlatform();
		Layer1ApiProviderSupportedFeatures platformFeatures = featuresProvider.apply(platform);
		
		symbolCombo.setEnabled(true);
		symbolLabel.setEnabled(symbolCombo.isEnabled());
		if (!symbolCombo.isEnabled()) {
			setSymbol("");
		}
		
		exchangeCombo.setEnabled(platformFeatures.exchangeUsedForSubscription);
		exchangeLabel.setEnabled(exchangeCombo.isEnabled());
		if (!exchangeCombo.isEnabled()) {
			setExchange("AUTO");
		}
		
		typeCombo.setEnabled(platformFeatures.typeUsedForSubscription);
		typeLabel.setEnabled(typeCombo.isEnabled());
		if (!typeCombo.isEnabled()) {
			String type;
			if (platform == ProviderType.DXFEED || platform == ProviderType.DXDEMO) {
				type = "STOCK";
			} else if (platform == ProviderType.DXFEED_CME || platform == ProviderType.DXFEED_ICE) {
				type = "FUTURE";
			} else if (platform.isDxFeedIndexesOrIndicators()) {
				type = "INDEX";
			} else {
				type = "AUTO";
			}
			setInstrumentType(type);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Enter while the dialog is focused clicks Subscribe with no press delay and consumes the
		// event.
		if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ENTER && this.isFocused()) {
			subscribeButton.doClick(0);
			return true;
		}
		return super.dispatchKeyEvent(e);
	}
	
	public boolean isSubscribed() {
		return subscribed;
	}
	
	public String getSymbol() {
		// The editor text is read, not the selection, so typed text that was never committed still
		// counts. Spaces are trimmed.
		return (symbolCombo.isEditable()) ? Utils.trimSpaces(symbolCombo.getEditor().getItem().toString())
				: ((String) symbolCombo.getSelectedItem());
	}

	private void setSymbol(String value) {
		symbolCombo.setSelectedItem(value);
		// An editable combo accepts a value that is not in the list with index -1. In that case
		// the first item is selected instead: with list [A, B], setting "C" selects A.
		if (symbolCombo.getSelectedIndex() == -1 && symbolCombo.getItemCount() > 0) {
			symbolCombo.setSelectedIndex(0);
		}
	}
	
	public String getExchange() {
		// Reads the editor even when the combo is disabled, so the fixed "AUTO" set by
		// updateFieldEnabledState is returned.
		return Utils.trimSpaces(exchangeCombo.getEditor().getItem().toString());
	}
	
	private void setExchange(String exchange) {
		exchangeCombo.getEditor().setItem(exchange);
	}

	public String getInstrumentType() {
		return Utils.trimSpaces(typeCombo.getEditor().getItem().toString());
	}
	
	private void setInstrumentType(String type) {
		typeCombo.getEditor().setItem(type);
	}
	
	public ProviderType getPlatform() {
		return (ProviderType) platformCombo.getSelectedItem();
	}
	
	public double getPips() {
		// Calls the provider function again and indexes its options by the tick-size combo's
		// selected index. This relies on the combo listing valueOptions in the same order. Returns
		// NaN when there is no function or no result.
		Function<SubscribeInfo, DefaultAndList<Double>> pipsFunction = featuresProvider.apply(getPlatform()).pipsFunction;
		if (pipsFunction == null) {
			return Double.NaN;
		}
		DefaultAndList<Double> and = pipsFunction.apply(new SubscribeInfo(getSymbol(),
				getExchange(), getInstrumentType()));
		return and == null ? Double.NaN : and.valueOptions.get(tickSizeCombo.getSelectedIndex());
	}
	
	public double getSizeMultiplier() {
		// Returns the multiplier itself, although the combo shows its reciprocal.
		Function<SubscribeInfo, DefaultAndList<Double>> multFunction = featuresProvider.apply(getPlatform()).sizeMultiplierFunction;
		if (multFunction == null) {
			return Double.NaN;
		}
		DefaultAndList<Double> and = multFunction.apply(new SubscribeInfo(getSymbol(),
				getExchange(), getInstrumentType()));
		return and == null ? Double.NaN : and.valueOptions.get(sizeGranularityCombo.getSelectedIndex());
	}
	
	public HistoricalDepthSetting getHistoricalDepthOption() {
		return (HistoricalDepthSetting) historicalCombo.getSelectedItem();
	}

	public static void addSubscription(InstrumentInfo instrumentInfo) {
		// The combined type string is split into the instrument type and the provider before
		// saving.
		addSubscriptionGroup(
				instrumentInfo.symbol, instrumentInfo.exchange,
				AliasProviderMessage.resolveInstrumentType(instrumentInfo.type),
				AliasProviderMessage.resolveProvider(instrumentInfo.type));
	}

	public static void addSubscriptionGroup(String symbol, String exchange, String instrumentType,
			ProviderType platform) {
		SubscriptionDialogGroup gr = new SubscriptionDialogGroup(symbol, exchange, instrumentType, platform,
				System.currentTimeMillis());
		Set<SubscriptionDialogGroup> unsortedSubscriptionGroups = SettingsManager.getInstance().getGeneralSettings()
				.getSubscriptionDialogSettings().getSubscriptionGroups();
		synchronized(unsortedSubscriptionGroups) {
			// Removing before adding makes a group equal to the new one be replaced, so the stored
			// group carries the new timestamp; add alone keeps the existing element.
			unsortedSubscriptionGroups.remove(gr);
			unsortedSubscriptionGroups.add(gr);
		}
	}

	public static void removeSubscriptionGroup(String symbol, ProviderType platform) {
		Set<SubscriptionDialogGroup> unsortedSubscriptionGroups = SettingsManager.getInstance().getGeneralSettings()
				.getSubscriptionDialogSettings().getSubscriptionGroups();
		synchronized(unsortedSubscriptionGroups) {
			// Removes every group with this exact, case-sensitive symbol on the platform, whatever
			// its exchange or type.
			unsortedSubscriptionGroups
					.removeIf(g -> g.getSymbol().equals(symbol) && g.getPlatform() == platform);
		}
	}
	
	/**
	 * Keeps in the symbol list only the symbols that start with the filter (an empty filter keeps
	 * all), and reopens an open list so that its size follows the items left.
	 */
	final void updateFilteredItems(String filter) {
		DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) symbolCombo.getModel();
		// Iterates backwards so each removal does not shift elements that have not been checked
		// yet.
		for (int i = model.getSize() - 1; i >= 0; i--) {
			if (!model.getElementAt(i).toUpperCase().startsWith(filter.toUpperCase())) {
				model.removeElementAt(i);
			}
		}
		if (symbolCombo.isPopupVisible()) {
			// Hiding and reshowing lets the open list resize to the remaining items.
			symbolCombo.hidePopup();
			symbolCombo.showPopup();
		}
	}

	final void removeMatchingSubscriptions(String symbol) {
		Set<SubscriptionDialogGroup> unsortedSubscriptionGroups = SettingsManager.getInstance().getGeneralSettings()
				.getSubscriptionDialogSettings().getSubscriptionGroups();
		synchronized(unsortedSubscriptionGroups) {
			// Exchange and type are only compared when their combos are enabled; a disabled field
			// matches any group. The lists are then fully rebuilt.
			unsortedSubscriptionGroups.removeIf(g -> symbol.equals(g.getSymbol())
					&& (!exchangeCombo.isEnabled() || getExchange().equals(g.getExhange()))
					&& (!typeCombo.isEnabled() || getInstrumentType().equals(g.getType()))
					&& getPlatform().equals(g.getPlatform()));
		}
		refreshOptions(true, true);
	}
	
}
