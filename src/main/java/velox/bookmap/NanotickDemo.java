/*
 * Grants a 30-day demo for one fixed license key. The first use records the start time in the
 * Windows registry under the current user, as a base64-encoded 8-byte long, and later calls read
 * it back. While the period lasts, authorizeDemo installs a synthetic OK response with one field
 * into the manager. resetDemo installs the demo key when a marker file in the config directory
 * exists and can be deleted.
 */
package velox.bookmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NanotickDemo {
	
	private static final File MARKER_FILE = new File(AppPaths.configDir, "NanotickDemoMarker.config");
	private static final long DEMO_PERIOD = TimeUnit.DAYS.toMillis(30);
	
	public static boolean authorizeDemo(LicenseManager client, String licenseKey) {
		if (!"NANO-TICK-DEMO-KEY0-0000-0000-0000".equals(licenseKey)) {
			return false;
		}
		// The time is read back after saving, so a failed save still yields 0. Then 0 plus 30 days
		// is earlier than now, and the demo is rejected.
		long firstFound = loadStartTime();
		if (firstFound == 0) {
			saveStartTime(System.currentTimeMillis());
			
			firstFound = loadStartTime();
		}
		boolean result = firstFound + DEMO_PERIOD > System.currentTimeMillis();
		if(result) {
			LoginResponse response = new LoginResponse();
			client.setResponse(response);
			response.setResult(LoginStatus.OK);
			Map<String, String> fields = new HashMap<>();
			fields.put("Allow_Replay",  "2099-01-01 00:00:00");
			response.setFields(fields);
		}
		return result;
	}
	
	/**
	 * DataOutputStream writes the long as 8 big-endian bytes before base64 encoding; any exception
	 * returns false.
	 */
	private static boolean saveStartTime(long time) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try(DataOutputStream dos = new DataOutputStream(baos)) {
				dos.writeLong(time);
				dos.flush();
				byte[] data = baos.toByteArray();
				String toSave = new String(Base64.getEncoder().encode(data), "UTF-8");
				// -2147483647L is HKEY_CURRENT_USER
				WindowsRegistry.writeStringValue(
						-2147483647L, 
						"Software\\Bookmap", 
						"a58d0e04-96db-11e7-auc4-cec278b6b50a", 
						toSave
				);
				return true;
			}
		} catch(Exception e) {
			return false;
		}
		
	}
	
	/**
	 * An absent or unreadable value returns 0, which authorizeDemo treats as first use.
	 */
	public static long loadStartTime() {
		try {
			long result = 0;
			String saved = WindowsRegistry.readStringValue(
					-2147483647L, 
					"Software\\Bookmap", 
					"a58d0e04-96db-11e7-auc4-cec278b6b50a"
			);
			if(saved != null) {
				byte[] data = Base64.getDecoder().decode(saved.getBytes("UTF-8"));
				try(DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data))) {
					result = dis.readLong();
				}
			}
			
			return result;
		} catch(Exception e) {
			return 0;
		}
	}
	
	public static void resetDemo() {
		if (MARKER_FILE.exists()) {
			// The delete must succeed, so an existing marker triggers key installation only once.
			if (MARKER_FILE.delete()) {
				LicenseFacade.setLicenseKey("NANO-TICK-DEMO-KEY0-0000-0000-0000");
			}
		}
	}

}
