/*
 * Static entry point to licensing, wrapping one LicenseManager built over a fixed server list. The
 * license key and an enabled flag live in SecureKeyStore. checkLicense chooses among the demo key,
 * a local offline response file and online login, in that order. Online login registers
 * keepAliveListener, and any non-OK result it later receives ends the process after an error
 * dialog. The class also parses expiration dates and lists or kicks activation tokens using the
 * master key from settings.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import velox.api.layer1.common.Log;

/**
 * Provides methods for convenient license operation.
 */
public class LicenseFacade {
	private static final File requestFile = new File("Bookmap activation request.bin");
	private static final File responseFile = new File("Bookmap activation response.bin");

	
	/**
	 * Called from the keep-alive thread. An OK result is only traced; every other result shows a
	 * modal error dialog and then exits the JVM with status 0.
	 */
	private static final LicenseResultListener keepAliveListener = new LicenseResultListener() {
		
		@Override
		public void onResult(LoginStatus result) {
			if (result == LoginStatus.OK) {
				Log.trace("Connection is alive");
			} else {
				Log.info("keep-alive failed, result = " + result);
				String message;

				switch (result) {
				case SIMULTANEOUS_CONNECTION:
					message = "Number of running instances allowed by license was exceeded.";
					break;
				case CONNECTION_LOST:
					message = "Bookmap was unable to connect to licensing servers for too long. Please check you connection.";
					break;
				default:
					message = "License check failed with code " + result;
				}			

				JOptionPane.showMessageDialog(null, message + "\nBookmap has to exit.", "License check error",
						JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
		}
	};
	
	/**
	 * Accepts seven groups of four uppercase letters or digits joined by hyphens, such as the demo
	 * key NANO-TICK-DEMO-KEY0-0000-0000-0000.
	 */
	private static final Pattern LICENSE_KEY_PATTERN = Pattern.compile("([0-9A-Z]{4}\\-){6}[0-9A-Z]{4}"); 	
    private static final String[] SERVERS = new String[] { "https://public1.activation.vendor.example/ActivationAPI-v1/",
        "https://public2.activation.vendor.example/ActivationAPI-v1/", "https://public3.activation.vendor.example/ActivationAPI-v1/" };
	/**
	 * The manager shuffles this list when constructed, so the server order is random for each
	 * class load.
	 */
	private static LicenseManager client = new LicenseManager(Arrays.asList(SERVERS));

	public static String getLicenseKey() {
		return SecureKeyStore.getValue("license_key");
	}
	
	public static String getField(String field) {
		return client.getField(field);
	}

	public static Map<String, String> getFields() {
		return client.getFields();
	}
	
	public static boolean isLicensed() {
		return client.isActive();
	}

	/**
	 * A null or malformed key returns false and leaves stored values untouched. A valid key also
	 * sets the enabled flag to "1", which checkLicense requires before any activation is tried.
	 */
	public static boolean setLicenseKey(String key) {
		if (key == null || !LICENSE_KEY_PATTERN.matcher(key).matches()) {
			return false;
		} else {
			SecureKeyStore.setValue("license_key", key);
			SecureKeyStore.setValue("license_enabled", "1");
			return true;
		}
	}
	
    /**
     * With no stored key, resetDemo may first install the demo key. If the enabled flag is not
     * "1", the result is INVALID without contacting any server. Otherwise a valid demo key gives
     * OK. The arguments are used only on the online path.
     */
    public static LoginStatus checkLicense(boolean conn, boolean copyLic, Boolean hardwareSearch) throws IOException {
    	if (LicenseFacade.getLicenseKey() == null) {
    		NanotickDemo.resetDemo();
    	}

		LoginStatus licenseStatus;
		if (! "1".equals(SecureKeyStore.getValue("license_enabled"))) {
			licenseStatus = LoginStatus.INVALID;
		} else if (NanotickDemo.authorizeDemo(LicenseFacade.client, LicenseFacade.getLicenseKey())) {
			licenseStatus = LoginStatus.OK;
		} else {
			// an offline response file takes priority over online activation
			if (LicenseFacade.hasOfflineResponse()) {
				licenseStatus = LicenseFacade.activateOffline();
			} else {
				licenseStatus = LicenseFacade.activateOnline(conn, copyLic, hardwareSearch);
			}
		}
		return licenseStatus;
    }
    
	public static LoginStatus activateOnline(boolean forceConnection, boolean supportMigration, Boolean searchHardwareWithString) {
		LoginStatus result;
		try {
			// An unreachable server is turned into CONNECTION_LOST here, so callers receive a
			// status instead of an exception.
			result = client.login(getLicenseKey(), forceConnection, LicenseFacade.keepAliveListener, supportMigration, searchHardwareWithString);
		} catch (ServerUnavailableException e) {
			Log.info("Online activation failed", e);
			result = LoginStatus.CONNECTION_LOST;
		}
		return result;
	}
	
	public static LoginStatus activateOffline() throws IOException {
		return client.loginOffline(responseFile);
	}
	
	public static boolean hasOfflineResponse() {
		return responseFile.exists();
	}


	/**
	 * The request is encrypted for the currently stored key and written to a fixed file in the
	 * working directory, which is returned to the caller.
	 */
	public static File saveRequestFile() throws IOException {
		client.saveOffline(requestFile, getLicenseKey());
		return requestFile;
	}
	
	public static void disableLicense() {
		// Clearing the flag makes checkLicense return INVALID until setLicenseKey stores a key
		// again.
		SecureKeyStore.setValue("license_enabled", null);
	}

	/**
	 * A null or unparsable date returns false, so a missing expiration counts as expired.
	 */
	public static boolean isNotExpired(String expirationDate) {
		try {
			return parseExpiration(expirationDate).isAfter(Instant.now());
		} catch (NullPointerException | NumberFormatException | DateTimeParseException e) {
			return false;
		}
	}
	/**
	 * The time parts are optional and filled with end-of-day defaults in GMT. A date alone becomes
	 * 23:59:59 GMT that day, and a date with hour 08 becomes 08:59:59 GMT.
	 */
	protected static Instant parseExpiration(String expirationDate) {
		return Instant.from(new DateTimeFormatterBuilder()
				.appendPattern("[yyyy-MM-dd[ HH[:mm[:ss]]]")
				.parseDefaulting(ChronoField.HOUR_OF_DAY, 23)
				.parseDefaulting(ChronoField.MINUTE_OF_HOUR, 59)
				.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 59)
				.parseDefaulting(ChronoField.NANO_OF_SECOND, 0)
				.toFormatter()
				.withZone(ZoneId.of("GMT"))
				.parse(expirationDate));
	}

	public static LoginStatus getResult() {
		// Returns null until some login or demo authorization has stored a response.
		return client.getResult2();
	}
	public static void logout() {
		try {
			// Stops keep-alive and releases the session token; server unavailability is only
			// logged.
			LoginStatus result = client.logout();
			Log.info("Logout result: " + result);
		} catch (ServerUnavailableException e) {
			Log.warn("logout failed", e);
		}
		
	}
	
	public static boolean hasMasterKey() {
		return client.hasMasterKey();
	}

	/**
	 * The manager removes the current session's own token from the returned list.
	 */
	public static TokenListResponse requestTokens() {
		String key = LicenseFacade.getLicenseKey();
		String masterKey = SettingsManager.getInstance().getGeneralSettings().getLicensingSettings().getMasterKey();
		return client.requestTokens(key, masterKey);
	}

	public static KickResult kickTokens(List<String> tokens) {
		String key = LicenseFacade.getLicenseKey();
		String masterKey = SettingsManager.getInstance().getGeneralSettings().getLicensingSettings().getMasterKey();
		return client.kickTokens(key, masterKey, tokens);
	}
}
