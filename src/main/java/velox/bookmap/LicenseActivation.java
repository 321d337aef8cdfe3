/*
 * Drives license activation through a dialog, a typed key or a direct check against LicenseFacade,
 * then turns a successful result into static feature switches. FeatureFlags.activated holds the
 * outcome, and applyLicenseFeatures reads license fields to fill FeatureFlags, LicenseSettings,
 * ChartOptions and the map of enabled providers. Boolean fields are read either as a literal "1"
 * or as an expiry date tested with LicenseFacade.isNotExpired, while a few switches come from
 * SettingsStore instead. A failure is either reported and tolerated or, when not cancelable, ends
 * the process with exit code 1. A connection limit is resolved either by a master-key disconnect
 * dialog or by a reconnect prompt run on the Swing event thread.
 */
package velox.bookmap;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SystemUtils;

import velox.api.layer0.annotations.Layer0DateLicensed;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.providers.data.DxFeedUtils;
import velox.common.Utils;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapRootPaneUi;

public final class LicenseActivation {

	/**
	 * Opens the dialog as cancelable and reports any exception with cancelable true, so a failure
	 * here never exits the process.
	 */
	public static void activate() {
		try {
			showActivationDialog(true);
		} catch (Exception ex) {
			handleActivationFailure(ex, true);
		}
	}

	/**
	 * Prefers the key cached by the last completed applyLicenseFeatures, then the key
	 * LicenseFacade holds, then a readable placeholder, so the result is never null.
	 */
	public static String getLicenseKey() {
		String licenseKey = FeatureFlags.licenseKey;
		if (licenseKey == null) {
			licenseKey = LicenseFacade.getLicenseKey();
			if (licenseKey == null) {
				licenseKey = "No license key set";
			}
		}
		return licenseKey;
	}

	/**
	 * Any exception is logged and passed on with cancelable false, so a failing check ends the
	 * process.
	 */
	static public void activateLicense(boolean reconnect, boolean forceLogin, Boolean useSeparateReplayLicense) {
		try {
			Log.trace("Checking if genuine");
			final LoginStatus activated = LicenseFacade.checkLicense(reconnect, forceLogin, useSeparateReplayLicense);
			Log.info("Activation result = " + activated);
			// Only OK counts as activated; on any other status applyLicenseFeatures returns at
			// once and flags set by an earlier activation are not cleared.
			FeatureFlags.activated = activated == LoginStatus.OK;
			Log.debug("Activated: " + FeatureFlags.activated);

			applyLicenseFeatures();
		} catch (Exception ex) {
			Log.error("", ex);
			handleActivationFailure(ex, false);
		}
	}

	public static LoginStatus getActivationResult() {
		return LicenseFacade.getResult();
	}

	/**
	 * Does nothing unless FeatureFlags.activated is already true. An exception in any step is
	 * logged as a warning and skips every later step, so those flags keep their previous values.
	 */
	private static void applyLicenseFeatures() {
		try {
			if (!FeatureFlags.activated)
				return;

			FeatureFlags.licenseKey = LicenseFacade.getLicenseKey();
			// The comment field carries bracketed markers tested with contains below; a missing
			// field becomes an empty string, so every marker test is false.
			String comment = ObjectUtils.firstNonNull(LicenseFacade.getField("Comment"), "");

			FeatureFlags.allowLive = readFlag("allow_live");
			FeatureFlags.allowReplay = isLicenseFlagSet("Allow_Replay");
			// A missing or non-numeric count falls back to 0, which disables replay instances;
			// only a positive count enables them.
			FeatureFlags.allowReplayInstances = readIntOption("INSTANCES.REPLAY", 0) > 0;
			FeatureFlags.allowTrading = isLicenseFlagSet("Allow_Trading");
			FeatureFlags.allowCryptoTrading = isLicenseFlagSet("Allow_Crypto_Trading");
			FeatureFlags.allowRecording = isLicenseFlagSet("Allow_Recording");
			LicenseSettings.recordingEnabled = FeatureFlags.allowRecording;
			FeatureFlags.allowDataExport = readFlag("Allow_DataExport");
			FeatureFlags.allowPlaintextReplay = readFlag("allow_plaintext_replay");

			LicenseSettings.plaintextReplay = FeatureFlags.allowPlaintextReplay;

			// The chained assignment keeps LicenseSettings.quantEnabled and
			// FeatureFlags.allowQuant equal.
			LicenseSettings.quantEnabled = FeatureFlags.allowQuant = isLicenseFlagSet("allow_quant");
			FeatureFlags.allowStrategiesV2 = readFlag("Allow_Strategies_v2");
			FeatureFlags.apiLive = readFlag("API_live");
			// Orders recording needs general recording and its own unexpired field.
			FeatureFlags.allowOrdersRecording = FeatureFlags.allowRecording & isLicenseFlagSet("Allow_OrdersRecording");
			FeatureFlags.hideStrategiesButton = readFlag("Hide_Strategies_Button");
			FeatureFlags.allowMultiplatform = isLicenseFlagSet("Allow_Multiplatform");

			FeatureFlags.allowBottomPanel = readFlag("Allow_BottomPanel");
			// While the expiration field is unexpired the main limit is read, otherwise the
			// fallback limit; either defaults to 1 when absent or non-numeric.
			FeatureFlags.maxCryptoInstruments = isLicenseFlagSet("Crypto.Max.Instruments.Expiration") ?
					readIntOption("Crypto_Max_Instruments", 1) : readIntOption("Crypto.Max.Instruments.Fallback", 1);
			// Each suffix after the expiration prefix picks its hours from the active or fallback
			// prefix by that entry's own expiry; see readIntOptionsWithPrefix.
			FeatureFlags.historicalDepthHours = readIntOptionsWithPrefix("Subscription.HistoricalExpiration.", "Subscription.HistoricalDepthHours.", "Subscription.HistoricalDepthHours.Fallback.");
			FeatureFlags.historicalGranularity = readIntOptionsWithPrefix("Subscription.HistoricalExpiration.", "Subscription.DxFeed-HistoricalGranularity.", "Subscription.DxFeed-HistoricalGranularity.Fallback.");
			LicenseSettings.teasersEnabled = FeatureFlags.enableTeasers = readFlag("Enable_Teasers");
			FeatureFlags.blockedVersions = ObjectUtils.firstNonNull(LicenseFacade.getField("Blocked_Versions"), "");

			FeatureFlags.allowPoc = isLicenseFlagSet("Allow_POC");
			FeatureFlags.upgradeButton = readFlag("Upgrade_Button");

			FeatureFlags.eventsList = comment.contains("[EventsList]");
			FeatureFlags.rawDataRecording = comment.contains("[RawDataRecording]");
			FeatureFlags.rawDataReplay = comment.contains("[RawDataReplay]");
			// The compound AND can only turn recordingAllowed off, never back on.
			BuildFlags.recordingAllowed &= FeatureFlags.rawDataRecording;

			// Must be filled before the provider loop, which looks up annotation values in this
			// map.
			FeatureFlags.ChartOptions.adapterFields = getFlagsWithPrefix("ADAPTER.");

			// The live module list may be shorter than the external provider count; indexes past
			// its end stay disabled and are not logged.
			for (int providerIdx = 0; providerIdx < ProviderType.getExternalProvidersCount(); providerIdx++) {
				boolean enabled = false;
				if (providerIdx < AliasProviderMessage.liveModules.size()) {
					AliasProviderMessage.ModuleEntry entry = AliasProviderMessage.liveModules.get(providerIdx);
					if (LicenseSettings.quantEnabled || entry.permitted) {
						Layer0DateLicensed annotation = entry.moduleClass.getAnnotation(Layer0DateLicensed.class);

						// Modules without the annotation are always allowed
						if (annotation != null) {
							// An annotated module needs quant or permitted, plus an adapter
							// field named by the annotation value. A missing field counts as
							// false.
							enabled = FeatureFlags.ChartOptions.adapterFields.getOrDefault(annotation.value(), false);
						} else {
							enabled = true;
						}
					}

					Log.info("Live module " + (enabled ? "loaded" : "not allowed by license") + ": " + entry.moduleClass.getName());
				}
				// Runs for every index, enabled or not, so a provider enabled by an earlier
				// activation is removed again.
				setProviderEnabled(ProviderType.getExternalByIndex(providerIdx), enabled);
			}

			// These four providers are only set on Windows; elsewhere their providerOptions
			// entries keep whatever state they had.
			if (SystemUtils.IS_OS_WINDOWS) {
				setProviderEnabled(ProviderType.NINJA, readFlag("Allow_NT"));
				setProviderEnabled(ProviderType.S5, readFlag("Allow_S5"));
				setProviderEnabled(ProviderType.GAIN, readFlag("Allow_Gain"));
				setProviderEnabled(ProviderType.TRANSACT, readFlag("Allow_Transact"));
			}
			setProviderEnabled(ProviderType.RITHMIC, readFlag("Allow_Rithmic"));
			setProviderEnabled(ProviderType.CQG, readFlag("Allow_CQG"));
			setProviderEnabled(ProviderType.IQFEED, readFlag("Allow_IQFEED"));
			setProviderEnabled(ProviderType.DELAYED_RITHMIC, isOtFlagSet("delayed_rithmic"));

			setProviderEnabled(ProviderType.IB, readFlag("Allow_TWS"));
			setProviderEnabled(ProviderType.XTRADER, readFlag("TT"));
			setProviderEnabled(ProviderType.RANDOM, true);

			setProviderEnabled(ProviderType.GDAX, readFlag("Allow_Crypto"));

			setProviderEnabled(ProviderType.CEDRO, readFlag("Allow_Cedro"));

			// This provider follows a user setting rather than a license field.
			setProviderEnabled(ProviderType.VE, SettingsManager.getInstance().getGeneralSettings().isVirtualExchangeEnabled());

			final boolean delayedDxInstruments = isLicenseFlagSet("Subscription.DxFeed-Delayed");
			// Each source is added or removed by its own license field, so the set reflects this
			// license instead of accumulating across activations.
			for (DxFeedUtils.b source : DxFeedUtils.b.values()) {
				setDxFeedSourceEnabled(source, isLicenseFlagSet("Subscription.DxFeed.Source." + source.name()));
			}

			// Comment markers are applied after the loop, so they can add these two sources even
			// when their own fields removed them.
			if (comment.contains("[DxAllowScope:b14]")) {
				FeatureFlags.dxSources.add(DxFeedUtils.b.j);
			}
			if (comment.contains("[DxAllowScope:b15]")) {
				FeatureFlags.dxSources.add(DxFeedUtils.b.i);
			}

			// The derived switches below read the final source set, markers included.
			final boolean dxFeedSourceEnabled = FeatureFlags.dxSources.stream().anyMatch(b -> b.m);
			final boolean dxCmeEnabled = FeatureFlags.dxSources.stream().anyMatch(b -> b.l);
			final boolean dxIceEnabled = FeatureFlags.dxSources.stream().anyMatch(b -> b == DxFeedUtils.b.h);
			final boolean dxIndexesEnabled = FeatureFlags.dxSources.stream().anyMatch(b -> b == DxFeedUtils.b.j);
			final boolean dxIndicatorsEnabled = FeatureFlags.dxSources.stream().anyMatch(b -> b == DxFeedUtils.b.i);

			final int dxMaxInstruments  = readIntOption("Subscription.DxFeed-MaxInstruments", 0);

			// DXDEMO is the complement of DXFEED: with neither the delayed subscription nor a
			// matching source, DXFEED is removed and DXDEMO is enabled with options (true, false,
			// 1).
			setProviderEnabled(ProviderType.DXFEED, delayedDxInstruments || dxFeedSourceEnabled , new FeatureFlags.DxFeedOptions(delayedDxInstruments, dxFeedSourceEnabled, dxMaxInstruments));
			setProviderEnabled(ProviderType.DXFEED_CME, dxCmeEnabled, new FeatureFlags.DxFeedOptions(dxCmeEnabled, dxCmeEnabled, dxMaxInstruments));
			setProviderEnabled(ProviderType.DXFEED_ICE, dxIceEnabled, new FeatureFlags.DxFeedOptions(dxIceEnabled, dxIceEnabled, dxMaxInstruments));
			setProviderEnabled(ProviderType.DXDEMO, !delayedDxInstruments && !dxFeedSourceEnabled, new FeatureFlags.DxFeedOptions(true, false, 1));
			setProviderEnabled(ProviderType.DXFEED_INDEXES, dxIndexesEnabled, new FeatureFlags.DxFeedOptions(dxIndexesEnabled, dxIndexesEnabled, dxMaxInstruments));
			setProviderEnabled(ProviderType.DXFEED_INDICATORS, dxIndicatorsEnabled, new FeatureFlags.DxFeedOptions(dxIndicatorsEnabled, dxIndicatorsEnabled, dxMaxInstruments));

			setProviderEnabled(ProviderType.NANOTICK, true);
			setProviderEnabled(ProviderType.TPITCH, isLicenseFlagSet("allow_equities"));

			LicenseSettings.nanotickEnabled = isLicenseFlagSet("allow_nanotick");

			// A missing Branding field makes valueOf throw NullPointerException and an unknown
			// name throws IllegalArgumentException; both give NO_BRANDING.
			try {
				FeatureFlags.edition = FeatureFlags.EditionKind.valueOf(LicenseFacade.getField("Branding"));
			} catch (IllegalArgumentException | NullPointerException e) {
				FeatureFlags.edition = FeatureFlags.EditionKind.NO_BRANDING;
			}

			// A NO_BRANDING result from the license defers to the stored "branding" property, and
			// a "no-branding" setting of "1" then overrides every earlier choice.
			if (FeatureFlags.edition == FeatureFlags.EditionKind.NO_BRANDING) {
				FeatureFlags.edition = FeatureFlags.EditionKind.valueOf(SettingsStore.getProperty("branding"));
			}
			if ("1".equals(SettingsStore.getSetting("no-branding"))) {
				FeatureFlags.edition = FeatureFlags.EditionKind.NO_BRANDING;
			}
			
			BuildFlags.disableDxFeedForNoBranding = "1".equals(SettingsStore.getSetting("disable_dxFeed_for_nobranding"));

			// Runs only after the edition is settled above.
			BrandingUtils.initBranding();

			NewBookmapRootPaneUi.clearIcons();

			FeatureFlags.ChartOptions.allowHidden = isLicenseFlagSet("Allow_Hidden");
			FeatureFlags.ChartOptions.allowImbalance = isLicenseFlagSet("Allow_Imbalance");
			FeatureFlags.ChartOptions.allowLTracker = isLicenseFlagSet("Allow_LTracker");
			FeatureFlags.ChartOptions.allowIntrinsic = isLicenseFlagSet("allow_intrinsic");
			FeatureFlags.ChartOptions.allowVwap = isLicenseFlagSet("Allow_VWAP");
			FeatureFlags.ChartOptions.allowCorrelation = isOtFlagSet("correlation");
			FeatureFlags.ChartOptions.allowJServices = isLicenseFlagSet("Allow_JServices");
			FeatureFlags.ChartOptions.allowStrategies = isOtFlagSet("strategies");

			Log.info("Activation: fields " + LicenseFacade.getFields().size());
			FeatureFlags.ChartOptions.strategyFields = getFlagsWithPrefix("STRATEGY.");
			Log.info("L1 fields: " + FeatureFlags.ChartOptions.strategyFields.size());

			// The optional hook runs after all feature flags are set and before product
			// registration.
			if (StartupHooks.instance.callback != null) {
				StartupHooks.instance.callback.run();
			}

			registerProductAndPackage();

			// Set last, so LicenseSettings.licenseKey changes only when every earlier step
			// finished without an exception.
			LicenseSettings.licenseKey = FeatureFlags.licenseKey;
		} catch (Exception e) {
			Log.warn("error during license check", e);
		}
	}

	/**
	 * Keeps fields whose key starts with prefix, strips the prefix and maps each name to whether
	 * its date is unexpired; "STRATEGY.Foo" with an unexpired date gives "Foo" -> true. A failing
	 * check is logged and counts as false, null keys are skipped, and the result is unmodifiable.
	 */
	public static Map<String, Boolean> getFlagsWithPrefix(String prefix) {
		return Collections.unmodifiableMap(LicenseFacade.getFields().entrySet().stream()
				.filter(e -> e.getKey() != null && e.getKey().startsWith(prefix))
				.map(e -> {
					boolean flag = false;
					try {
						flag = isLicenseFlagSet(e.getKey());
					} catch (Exception ex) {
						Log.warn("", ex);
					}
					final String name = e.getKey().substring(prefix.length());
					return new AbstractMap.SimpleEntry<>(name, flag);
				})
				.collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue)));
	}

	/**
	 * Product.Type holds "type:expiry" entries separated by ";", one such entry, or a bare type; a
	 * bare type or missing field is registered with a far-future expiry. The split limit of 2
	 * keeps the colons inside the expiry's time part intact.
	 */
	private static void registerProductAndPackage() {
		final String productTypes = LicenseFacade.getField("Product.Type");
		if (productTypes != null && !productTypes.isEmpty()) {
			if (productTypes.contains(";")) {
				for (String productType : productTypes.split(";")) {
					registerProduct(productType.split(":", 2)[0], productType.split(":", 2)[1]);
				}
			} else if (productTypes.contains(":")) {
				registerProduct(productTypes.split(":", 2)[0], productTypes.split(":", 2)[1]);
			} else {
				registerProduct(productTypes, "2999-01-01 00:00:00");
			}
		} else {
			registerProduct("nullProduct", "2999-01-01 00:00:00");
		}

		final String packageName = LicenseFacade.getField("Package");
		// The package event is recorded even when the field is missing, in which case its event
		// text is null.
		DiagnosticsLogs.recordEvent(new StatisticEvent() {
			@Override public String getType() {
				return "PACKAGE";
			}

			@Override public String getEvent() {
				return packageName;
			}
		}, true);
	}

	/**
	 * The event key joins the expiry with whether it is still valid, as "<expiry>_true", and the
	 * product type goes into extra data.
	 */
	private static void registerProduct(String productType, String expiryDate) {

		final boolean isAlive = LicenseFacade.isNotExpired(expiryDate);
		final String typeKey = expiryDate + "_" + isAlive;

		DiagnosticsLogs.recordEvent(new StatisticEvent() {
			@Override public String getType() {
				return "PRODUCT_TYPE";
			}

			@Override public String getEvent() {
				return typeKey;
			}

			@Override public String getExtraData() {
				return productType;
			}
		}, true);
	}

	/**
	 * Membership in FeatureFlags.dxSources is the enabled state of a source.
	 */
	private static void setDxFeedSourceEnabled(DxFeedUtils.b source, boolean enabled) {
		if (enabled)
			FeatureFlags.dxSources.add(source);
		else
			FeatureFlags.dxSources.remove(source);
	}

	/**
	 * Providers without specific options get a fresh default ProviderOptions.
	 */
	private static void setProviderEnabled(ProviderType type, boolean enabled) {
		setProviderEnabled(type, enabled, new FeatureFlags.ProviderOptions());
	}

	/**
	 * An entry in providerOptions is what marks a provider enabled; disabling removes the entry
	 * together with its options.
	 */
	private static void setProviderEnabled(ProviderType type, boolean enabled, FeatureFlags.ProviderOptions options) {
		if (enabled)
			FeatureFlags.providerOptions.put(type, options);
		else
			FeatureFlags.providerOptions.remove(type);
	}

	/**
	 * strategyFields may be the unmodifiable map from getFlagsWithPrefix, so it is copied,
	 * extended with two entries and installed again as unmodifiable.
	 */
	public static void enableAllDefaults() {
		FeatureFlags.ChartOptions.allowHidden = true;
		FeatureFlags.ChartOptions.allowImbalance = true;
		FeatureFlags.ChartOptions.allowLTracker = true;
		FeatureFlags.ChartOptions.allowIntrinsic = true;
		FeatureFlags.ChartOptions.allowVwap = true;

		Map<String, Boolean> strategyFields = new HashMap<>(FeatureFlags.ChartOptions.strategyFields);
		strategyFields.put("CorrelationTracker", true);
		strategyFields.put("TimeAndSaleWindow", true);
		FeatureFlags.ChartOptions.strategyFields = Collections.unmodifiableMap(strategyFields);
	}

	/**
	 * True only for the exact text "1"; a missing field gives false.
	 */
	private static boolean readFlag(final String string) throws Exception {
		LicenseFacade.getField(string);
		return "1".equals(LicenseFacade.getField(string));
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for bad text, so both
	 * missing and non-numeric values yield defaultValue.
	 */
	private static int readIntOption(String key, int defaultValue) throws Exception {
		final String valueStr = LicenseFacade.getField(key);
		int valueInt;
		try {
			valueInt = Integer.parseInt(valueStr);
		} catch (NumberFormatException e) {
			valueInt = defaultValue;
		}
		return valueInt;
	}

	/**
	 * For each field under prefix the field value is an expiry; if unexpired the number is read
	 * from activePrefix plus the suffix, else from fallbackPrefix plus the suffix. An unexpired
	 * "Subscription.HistoricalExpiration.X" reads "Subscription.HistoricalDepthHours.X". Missing
	 * or unparsable numbers are dropped from the result.
	 */
	private static Map<String, Integer> readIntOptionsWithPrefix(String prefix, String activePrefix, String fallbackPrefix) {
		return LicenseFacade.getFields().entrySet().stream()
				.filter(e -> e.getKey() != null && e.getKey().startsWith(prefix))
				.map(e -> {
					final String name = e.getKey().substring(prefix.length());
					final boolean active = LicenseFacade.isNotExpired(e.getValue());
					final String prefixWithExpiration = active ? activePrefix : fallbackPrefix;
					final String key = prefixWithExpiration + name;
					final String valueStr = LicenseFacade.getField(key);
					Integer valueInt = null;
					if (valueStr != null) {
						try {
							valueInt = Integer.parseInt(valueStr);
						} catch (NumberFormatException ex) {
							Log.error("Error when parising license for " + key + ", value = \"" + valueStr + "\"", ex);
						}
					}
					return new AbstractMap.SimpleEntry<>(name, valueInt);
				})
				.filter(e -> e.getValue() != null)
				.collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
	}

	/**
	 * Reads a SettingsStore setting, not a license field; only "1" counts as set.
	 */
	private static boolean isOtFlagSet(final String string) {
		return "1".equals(SettingsStore.getSetting(string));
	}

	/**
	 * A license flag is an expiry date and counts as set while isNotExpired accepts it.
	 */
	private static boolean isLicenseFlagSet(String key) {
		return LicenseFacade.isNotExpired(LicenseFacade.getField(key));
	}

	public static void showActivationDialog(boolean cancelable) throws Exception {
		final Frame owner = JOptionPane.getRootFrame();
		final ActivationDialog activationDialog = new ActivationDialog(owner, cancelable, true);
		activationDialog.setLocationRelativeTo(null);
		activationDialog.setVisible(true);

		Log.trace("Rechecking if activated = ");
		// License state is read again once setVisible returns, so the dialog's outcome decides
		// what follows.
		FeatureFlags.activated = LicenseFacade.isLicensed();
		if (FeatureFlags.activated) {
			Log.trace("Activated");
			// Checked only when assertions are enabled.
			assert (!activationDialog.isDisplayable());
			applyLicenseFeatures();
		} else if (!cancelable) {
			Log.trace("Failed so Exit");
			// A non-cancelable dialog closed without a license ends the process.
			System.exit(1);
		} else {
			Log.trace("Closed activation dialog after manual call");
		}
	}
	
	public static void activateKey(String key, boolean forceLogin) throws Exception {
		// Drops every character other than ASCII letters, digits and hyphens, so " AB-12\n"
		// becomes "AB-12"; null is passed through unchanged.
		key = key == null ? key : key.replaceAll("[^A-Za-z0-9-]", "");
		// The current license is cleared first, so a rejected key leaves the application
		// deactivated.
		deactivate(true);
		
		if (!LicenseFacade.setLicenseKey(key)) {
			throw new Exception("The product key is not valid (invalid key format - did you copy it correctly?).");
		}

		Log.trace("Trying to activate the key...");
		// Each failing status becomes its own exception; on OK nothing sets FeatureFlags.activated
		// or applies features, which is left to the caller.
		LoginStatus loginStatus = LicenseFacade.checkLicense(false, forceLogin, null);
		if(loginStatus == LoginStatus.EXPIRED) {
			throw new Exception("This product key is expired");
		}
		if(loginStatus == LoginStatus.CONNECTION_LOST) {
			throw new ServerUnavailableException("Can't reach activation server");
		}
		if(loginStatus == LoginStatus.SIMULTANEOUS_CONNECTION) {
			throw new LicenseException("Can't perform activation - connections limit reached. Close other Orderscope instance.");
		}
		if(loginStatus != LoginStatus.OK) {
			throw new Exception("Invalid key");
		}
	}

	public static void deactivate(boolean force) {
		// Without force this does nothing while not activated.
		if (!FeatureFlags.activated && !force) {
			Log.trace("Can't deactivate because not activated yet");
		} else {
			LicenseFacade.disableLicense();
			FeatureFlags.activated = false;
		}
	}

	public static void handleActivationFailure(Exception ex, boolean cancelable) {
		Log.trace("Activation failed");

		BrandingUtils.showActivationError(ex, cancelable);

		if (cancelable) {
			Log.trace("Cancel");
		} else {
			Log.trace("Exit");
			// Exits with code 1 after the error has been shown.
			System.exit(1);
		}
	}

	public static String getActivationState() {
		return FeatureFlags.activated ? "Activated" : "Not activated";
	}

	public static File getLicenseFile() throws IOException {
		return LicenseFacade.saveRequestFile();
	}

	public static void releaseSession() {
		LicenseFacade.logout();
	}

	/**
	 * Logs in with forceLogin true. An OK status returns true without setting FeatureFlags; a
	 * connection limit is passed to handleConnectionLimit with no owning dialog, and only
	 * IOException is caught and shown.
	 */
	public static boolean login(boolean separateReplayLicense) {
		Log.info("Logging in, use_separate_replay_license=" + separateReplayLicense);
		try {
			final LoginStatus loginStatus = LicenseFacade.checkLicense(false, true, separateReplayLicense);
			if(loginStatus.equals(LoginStatus.OK)) {
				return true;
			}
			if(loginStatus.equals(LoginStatus.SIMULTANEOUS_CONNECTION)) {
				return handleConnectionLimit(null, separateReplayLicense);
			}
			return false;
		} catch (IOException e) {
			Log.error("Activation Problem", e);
			JOptionPane.showMessageDialog(null, e.getMessage(), "Activation Problem - " + BrandingUtils.appName, JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}

	/**
	 * Returns whether activation may proceed; the owning dialog, if any, is hidden on success.
	 */
	public static boolean handleConnectionLimit(final JDialog dialog, Boolean separateReplayLicense) {
		final String title = "Activation Problem - " + BrandingUtils.appName;

		if (LicenseFacade.hasMasterKey()) {
			// The license has a master key but local settings lack one, so this instance cannot
			// remove the other connection.
			if (SettingsManager.getInstance().getGeneralSettings().getLicensingSettings().getMasterKey() == null) {
				JOptionPane.showMessageDialog(null, "Connections limit reached.\nConnection can be forcibly removed using an instance where master key is set", title, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			final DisconnectDialog disconnectDialog = new DisconnectDialog(dialog);
			disconnectDialog.setVisible(true);
			// When removal is declined, activation is not retried, yet the dialog is still hidden
			// and true is returned.
			if (disconnectDialog.isRemoveRequested()) {
				activateLicense(false, false, separateReplayLicense);
				if (!FeatureFlags.activated) {
					JOptionPane.showMessageDialog(null, "Activation failed", title, JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
			if (dialog != null) {
				dialog.setVisible(false);
			}
			return true;
		}
		// The lambda runs on the event thread; the AtomicBoolean carries its answer back, and
		// invokeAndWait blocks until it finishes, which means this path must not run on the event
		// dispatch thread.
		AtomicBoolean accepted = new AtomicBoolean(true);
		try {
			SwingUtilities.invokeAndWait(() -> {
				final velox.common.DialogChoice choice = Utils.showOptionDialog(null, title, "Simultaneous Orderscope connections exceeded.\nMost likely this was caused by previous Orderscope session that wasn't closed properly. \n" + 
						"Click \"Reconnect\" to restart Orderscope on this computer and close other Orderscope connection", JOptionPane.QUESTION_MESSAGE,
						JOptionPane.YES_NO_OPTION, new velox.common.DialogChoice[] { velox.common.DialogChoice.RECONNECT, velox.common.DialogChoice.CANCEL }, velox.common.DialogChoice.RECONNECT);
				if (choice == velox.common.DialogChoice.RECONNECT) {
					// Reconnect and forceLogin are both true so the check can replace the other
					// connection.
					activateLicense(true, true, separateReplayLicense);
					if (!FeatureFlags.activated) {
						JOptionPane.showMessageDialog(null, "Removing connection failed.", title, JOptionPane.WARNING_MESSAGE);
						accepted.set(false);
					} else if (dialog != null){
						dialog.setVisible(false);
					}
				} else {
					accepted.set(false);
				}
			});
		} catch (InterruptedException | InvocationTargetException e1) {
			// The method declares no checked exceptions, so interruption or a failure inside the
			// dialog is rethrown wrapped in DialogOptions.
			throw new DialogOptions("Error on connection limit dialog", DialogOptions.ErrorSeverity.FAILURE, e1);
		}
		return (accepted.get());
	}
}
