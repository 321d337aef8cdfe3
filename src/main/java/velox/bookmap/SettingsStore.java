/*
 * Central lookup for string settings: a key is taken from an optional external JSON file of debug
 * keys when present there, otherwise from the general settings map of SettingsManager. Typed
 * getters parse that string into Integer, Double or Boolean with caller defaults. initialize loads
 * the configuration, the message resources and the skin, then copies selected settings into static
 * BuildFlags and AppVersion fields. The external keys are read once, when the class is
 * initialized, and never re-read.
 */
package velox.bookmap;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import velox.api.layer1.common.Log;

public class SettingsStore {
	private static Properties properties;

	private static final Map<String, String> externalKeys = loadExternalKeys();

	private static Map<String, String> loadExternalKeys() {
		// try current dir
		File f = new File("external-debug-keys.json");

		// if not there, try the application directory
		if (!f.exists()) {
			// Second location: the application data directory from AppPaths.
			f = Paths.get(AppPaths.getDataDir()).resolve("external-debug-keys.json").toFile();
		}

		Map<String, String> externalKeys = new HashMap<>();
		if (f.exists()) {
			Gson gson = new Gson();
			try (FileReader reader = new FileReader(f)) {
				// Gson returns null for an empty file, so this map can be null; getSetting checks
				// for that.
				externalKeys = gson.fromJson(reader, new TypeToken<Map<String, String>>() {
				}.getType());
			} catch (JsonIOException | JsonSyntaxException | IOException ex) {
				Log.warn("Failed to load external debug keys", ex);
			}

			Log.info("External debug keys succesfully loaded: " + externalKeys);
		}

		return externalKeys;
	}

	/**
	 * Captured when the class initializes; if it is null, every key not in the external file reads
	 * as null.
	 */
	private static SettingsManager app = SettingsManager.getInstance();

	/**
	 * External debug keys take precedence over general settings.
	 * 
	 * @param setting
	 */
	public static String getSetting(String setting) {
		if (externalKeys != null && externalKeys.containsKey(setting)) {
			return externalKeys.get(setting);
		} else {
			return app == null ? null : app.getGeneralSettings().getGeneral().get(setting);
		}
	}

	public static String getSettingOrDefault(String setting, String def) {
		String str = getSetting(setting);

		return str == null ? def : str;
	}

	public static Integer getIntSetting(String setting) {
		String str = getSetting(setting);

		// A non-numeric value throws NumberFormatException; a missing key gives null, not zero.
		return str == null ? null : Integer.parseInt(str);
	}

	public static Integer getIntSettingOrDefault(String setting, Integer def) {
		String str = getSetting(setting);

		return str == null ? def : Integer.parseInt(str);
	}

	public static Double getDoubleSettingOrDefault(String setting, Double def) {
		String str = getSetting(setting);

		return str == null ? def : Double.valueOf(str);

	}

	/**
	 * @param setting
	 * @return true if the setting is "1", the default if it is missing
	 */
	public static Boolean getBooleanSettingOrDefault(String setting, Boolean def) {
		String str = getSetting(setting);

		// Any value other than "1", such as "true", reads as false.
		return str == null ? def : "1".equals(str);
	}

	public static String getProperty(String key) {
		String result = null;
		// properties stays null until loadProperties reads a non-empty resource, so lookups return
		// null before then.
		if (properties != null) {
			result = properties.getProperty(key);
		}
		return result;
	}

	public static boolean hasSetting(String key) {
		return getSetting(key) != null;
	}

	/**
	 * Writes only to the general settings; an external key of the same name still wins on later
	 * reads.
	 */
	public static void putSetting(String setting, String string) {
		app.getGeneralSettings().getGeneral().put(setting, string);
	}

	public static void loadWorkspace(String workspaceFile) {
		app.loadWorkspace(null, workspaceFile, false);
	}

	public static void initialize() {
		AppConfig.loadSettings();

		// load application resources
		loadProperties("resources/messages.properties");

		AppConfig.SkinManager.load();

		applyRuntimeOptions();
	}

	private static void applyRuntimeOptions() {
		// Flags given a false default are reset even if already set; those defaulting to their own
		// current value keep it when the key is missing.
		BuildFlags.l1ApiRecordRawData = SettingsStore.getBooleanSettingOrDefault("l1_api_record_raw_data", false); 
		BuildFlags.recordCedroFixData = SettingsStore.getBooleanSettingOrDefault("record-cedro-fix-data", false);
		
		BuildFlags.transactUseSimulated = SettingsStore.getBooleanSettingOrDefault("transact-use-simulated", false);
		BuildFlags.processingSpeedBenchmark = SettingsStore.getBooleanSettingOrDefault("processing_speed_benchmark", false);
		
		String throttle_queue_size = SettingsStore.getSetting("throttle_queue_size");
		// A missing key keeps the existing value; a non-numeric value throws NumberFormatException
		// out of initialize.
		BuildFlags.throttleQueueSize = throttle_queue_size == null ? BuildFlags.throttleQueueSize : Integer.parseInt(throttle_queue_size);

		String rawDataReplayParameters = SettingsStore.getSetting("raw-data-replay-parameters");
		BuildFlags.rawDataReplayParameters = rawDataReplayParameters == null ? BuildFlags.rawDataReplayParameters : rawDataReplayParameters;
		
		// These two become null when the key is absent.
		BuildFlags.randomDataInterval = SettingsStore.getIntSetting("random-data-interval");

		BuildFlags.randomDataLevels = SettingsStore.getIntSetting("random-data-levels");

		BuildFlags.useCedroDemoTrading = SettingsStore.getBooleanSettingOrDefault("use-cedro-demo-trading", false);

		// One configured host or port replaces the whole default array; getSetting is called again
		// to fetch the value.
		BuildFlags.cedroHosts = (SettingsStore.getSetting("cedro-host") == null) ? BuildFlags.cedroHosts : new String[] {SettingsStore.getSetting("cedro-host")};
		BuildFlags.cedroPorts = (SettingsStore.getSetting("cedro-port") == null) ? BuildFlags.cedroPorts : new int[] {SettingsStore.getIntSetting("cedro-port")};

		BuildFlags.dxfeedNbbo = SettingsStore.getBooleanSettingOrDefault("dxfeed_nbbo", BuildFlags.dxfeedNbbo);
		BuildFlags.cacheCompression = SettingsStore.getBooleanSettingOrDefault("cache-compression", BuildFlags.cacheCompression);

		// Plain getSetting assignments here overwrite the flags with null when the key is absent.
		BuildFlags.okexCurrencyPairsFile = SettingsStore.getSetting("okexCurrencyPairsFile");

		BuildFlags.dxfeedCustomIpf = SettingsStore.getSetting("dxfeed_custom_ipf");
		BuildFlags.dxfeedCustomAddress = SettingsStore.getSetting("dxfeed_custom_address");
		BuildFlags.dxfeedTokenScope = SettingsStore.getSetting("dxfeed_token_scope");
		
		BuildFlags.dxfeedCustomAuthServer = SettingsStore.getSetting("dxfeed_custom_auth_server");

		BuildFlags.generateMbpFromMbo = SettingsStore.getBooleanSettingOrDefault("generate-mbp-from-mbo", false);

		// Parsed with Double.valueOf; a missing key keeps the current value.
		BuildFlags.throwExceptionOnRithmicMbo = SettingsStore.getDoubleSettingOrDefault("throw-exception-on-rithmic-mbo", BuildFlags.throwExceptionOnRithmicMbo);

		BuildFlags.symbolsMapperUrl = SettingsStore.getSettingOrDefault("symbols_mapper_url", BuildFlags.symbolsMapperUrl);

		AppVersion.aggressiveMboConsistencyCheckIndicators = SettingsStore.getBooleanSettingOrDefault("aggressive-mbo-consistency-check-indicators", AppVersion.aggressiveMboConsistencyCheckIndicators);

		AppVersion.aggressiveMboConsistencyCheckCore = SettingsStore.getBooleanSettingOrDefault("aggressive-mbo-consistency-check-core", AppVersion.aggressiveMboConsistencyCheckCore);

		AppVersion.eventsConsistencyCheck = SettingsStore.getBooleanSettingOrDefault("events-consistency-check", AppVersion.eventsConsistencyCheck);

		AppVersion.runOpenglCheckOnStart = SettingsStore.getBooleanSettingOrDefault("run-opengl-check-on-start", AppVersion.runOpenglCheckOnStart);

		AppVersion.duplicateInstruments = SettingsStore.getBooleanSettingOrDefault("duplicate-instruments", AppVersion.duplicateInstruments);

		AppVersion.logContextSwitchTime = SettingsStore.getBooleanSettingOrDefault("log-context-switch-time", AppVersion.logContextSwitchTime);
		
		AppVersion.contextSwitchTimeMultiplier = SettingsStore.getIntSettingOrDefault("context-switch-time-multiplier", AppVersion.contextSwitchTimeMultiplier);
	}

	private static void loadProperties(String path) {
		Properties props = new Properties();

		// Read from the class path through the class loader.
		try (InputStream in = SettingsStore.class.getClassLoader().getResourceAsStream(path)) {
			props.load(in);
		} catch (IOException e) {
			Log.warn("Fail to load message resources");
		} finally {
			// finally runs even after an IOException, so a non-empty partial load is kept. The
			// loaded set becomes the defaults of a new Properties, and getProperty falls back to
			// them.
			if (!props.isEmpty()) {
				properties = new Properties(props);
			}
		}
	}
}
