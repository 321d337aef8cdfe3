/*
 * Gathers a snapshot of the machine (OS and Java system properties, a host name from the
 * environment, screen size and DPI from AWT, and processor, memory and power-source data from
 * OSHI) and converts it to and from a flat JSON object with one property per field. collect2
 * builds the snapshot, toJson and fromJson serialize it, and isSameHardware compares two
 * snapshots. The comparison first passes both through copy(), which keeps only the processor,
 * memory and power-source fields. Host name, screen and OS/Java details can therefore differ
 * between snapshots that still count as the same hardware.
 */
package velox.bookmap;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

import oshi.SystemInfo;

/*
 * This class is a container for all the hardware information which we need
 */
public class HardwareInfo {
	private static final Gson GSON = new Gson();

    public static HardwareInfo collect2(boolean safe) {
    	// In safe mode each processor query goes through safeGet, so a failing query stores the
    	// exception's class text instead of aborting collection. Otherwise the exception reaches
    	// the outer catch and the whole call returns null.
    	Function<Supplier<String>, String> getter = safe ? HardwareInfo::safeGet : s -> s.get();

		HardwareInfo hi = new HardwareInfo();
		try {
			hi.osName = System.getProperty("os.name");
			hi.osArch = System.getProperty("os.arch");
			hi.javaVersion = System.getProperty("java.version");

			hi.hostName = readComputerName();

			Toolkit tk = Toolkit.getDefaultToolkit();

			// If the toolkit reports no screen size, an empty Dimension is used, so width and
			// height are recorded as 0 rather than failing.
			Dimension size = ObjectUtils.firstNonNull(tk.getScreenSize(), new Dimension());
			hi.screenWidth = (long) size.width;
			hi.screenHeight = (long) size.height;
			hi.dpi = (long) tk.getScreenResolution();

			SystemInfo oshi = new SystemInfo();
			hi.processorName = getter.apply(() -> oshi.getHardware().getProcessor().getName());
			hi.processorIdentifier = getter.apply(() -> oshi.getHardware().getProcessor().getIdentifier());
			hi.processorSerialNumber = getter.apply(() -> oshi.getHardware().getProcessor().getSystemSerialNumber());
			// Memory and power sources are queried without the getter even in safe mode, so a
			// failure here still ends collection early through the catch below.
			hi.totalMemory = oshi.getHardware().getMemory().getTotal();

			// Each power source is recorded by its name.
			hi.powerSourceSerialNumbers = Arrays.stream(oshi.getHardware().getPowerSources()).map(ps -> ps.getName()).collect(Collectors.toList());

		} catch (AssertionError e) {
			// assertion errors are not swallowed
			throw e;
		} catch (Exception | Error e) {
			// Safe mode returns the partly filled snapshot: fields set before the failure keep
			// their values and later ones stay null. Non-safe mode returns null, so its callers
			// get no snapshot at all.
			if (safe) {
				return hi;
			} else {
				return null;
			}
		}
		return hi;
	}

	private static String safeGet(Supplier<String> stringSupplier) {
		try {
			return stringSupplier.get();
		} catch (Exception | UnsatisfiedLinkError e) {
			// The fallback value is the class description, for example "class
			// java.lang.UnsatisfiedLinkError", which then takes part in the JSON and in hardware
			// comparison like a real value.
			return e.getClass().toString();
		}
	}

	/**
	 * COMPUTERNAME takes precedence over HOSTNAME when both are set; the fixed text is used when
	 * neither is present.
	 */
	private static String readComputerName() {
		Map<String, String> env = System.getenv();
		if (env.containsKey("COMPUTERNAME")) {
			return env.get("COMPUTERNAME");
		} else if (env.containsKey("HOSTNAME")) {
			return env.get("HOSTNAME");
		} else {
			return "Unknown Computer";
		}
	}

    private HardwareInfo() {
	}

    /**
     * Processor, memory and power-source fields are always copied, and the power-source list goes
     * into a new ArrayList so the copy does not share it. The remaining fields are copied only
     * when stripVolatileData is false; copy() passes true, leaving them null.
     */
    private HardwareInfo(HardwareInfo source, boolean stripVolatileData) {
		processorName = source.processorName;
		processorIdentifier = source.processorIdentifier;
		processorSerialNumber = source.processorSerialNumber;
		totalMemory = source.totalMemory;
		powerSourceSerialNumbers = source.powerSourceSerialNumbers == null ? null : new ArrayList<>(source.powerSourceSerialNumbers);
		if (!stripVolatileData) {
			hostName = stripVolatileData ? null : source.hostName;
			screenWidth = source.screenWidth;
			screenHeight = source.screenHeight;
			dpi = source.dpi;
			osName = source.osName;
			osArch = source.osArch;
			javaVersion = source.javaVersion;
		}
	}

	private String processorName;
	private String processorIdentifier;
	private String processorSerialNumber;
	private Long totalMemory;
	private List<String> powerSourceSerialNumbers;
    private String hostName;
	private Long screenWidth;
	private Long screenHeight;
	private Long dpi;
	private String osName;
	private String osArch;
	private String javaVersion;

	public String toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("processorName", processorName);
		json.addProperty("processorIdentifier", processorIdentifier);
		json.addProperty("processorSerialNumber", processorSerialNumber);
		json.addProperty("totalMemory", totalMemory);
		json.add("powerSourceSerialNumbers", GSON.toJsonTree(powerSourceSerialNumbers));
		json.addProperty("hostName", hostName);
		json.addProperty("screenWidth", screenWidth);
		json.addProperty("screenHeight", screenHeight);
		json.addProperty("dpi", dpi);
		json.addProperty("osName", osName);
		json.addProperty("osArch", osArch);
		json.addProperty("javaVersion", javaVersion);
		return GSON.toJson(json);
	}

	public static HardwareInfo fromJson(String jsonString) {
		// The input must be a JSON object. Any key that is missing leaves the matching field null,
		// because the helpers below map an absent element to null.
		JsonObject json = new JsonParser().parse(jsonString).getAsJsonObject();
		HardwareInfo hi = new HardwareInfo();

		hi.processorName = getString(json.get("processorName"));
		hi.processorIdentifier = getString(json.get("processorIdentifier"));
		hi.processorSerialNumber = getString(json.get("processorSerialNumber"));
		hi.totalMemory = getLong(json.get("totalMemory"));
		// The list is decoded through a TypeToken so Gson produces a List of String rather than a
		// raw list.
		hi.powerSourceSerialNumbers =  json.get("powerSourceSerialNumbers") == null ? null : GSON.fromJson(json.get("powerSourceSerialNumbers"), new TypeToken<List<String>>(){}.getType());
		hi.hostName = getString(json.get("hostName"));
		hi.screenWidth = getLong(json.get("screenWidth"));
		hi.screenHeight = getLong(json.get("screenHeight"));
		hi.dpi = getLong(json.get("dpi"));
		hi.osName = getString(json.get("osName"));
		hi.osArch = getString(json.get("osArch"));
		hi.javaVersion = getString(json.get("javaVersion"));

        return hi;
	}

	private static String getString(JsonElement jsonElement) {
		return jsonElement == null ? null : jsonElement.getAsString();
	}

	private static Long getLong(JsonElement jsonElement) {
		return jsonElement == null ? null : jsonElement.getAsLong();
	}

	public boolean isSameHardware(HardwareInfo savedLicenseHardwareInfo) {
		// Both sides are reduced by copy() and serialized with Gson's reflection, then compared as
		// strings, so the argument must be non-null. For example, two snapshots that differ only
		// in hostName and screenWidth produce identical text and count as the same hardware.
		return GSON.toJson(this.copy()).equals(GSON.toJson(savedLicenseHardwareInfo.copy()));
	}

	public HardwareInfo copy() {
		return new HardwareInfo(this, true);
	}

	public String getHostName() {
		return hostName;
	}
}
