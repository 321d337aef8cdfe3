/*
 * Builds a diagnostic report as text and binary form fields and posts it. sendReport collects the
 * version, license key, URL-encoded stack text and description, and may add a minidump, log text
 * and system info. It then hands both maps to HttpPoster.post and acts on the returned code. The
 * two public wrappers fix the target address and the attachments.
 */
package velox.bookmap;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import velox.api.layer1.common.Log;
import velox.common.Utils;

public class CrashReporter {

	/**
	 * Blocks until the post returns. On HTTP 200 an attached minidump file is deleted. With informUser
	 * set, the result is shown in a dialog on the Swing thread through runNowOrWait.
	 */
	public static void sendReport(String stack, String description, String url, boolean sendLogFile, boolean sendSystemInfo, boolean sendMinidump, boolean informUser) {

		try {
			// If encoding fails, the raw stack text is sent unchanged.
			stack = URLEncoder.encode(stack, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			Log.error("UnsupportedEncodingException during URLEncoder.encode error", e1);
		}

		Map<String, String> parameters = new HashMap<>();
		Map<String, byte[]> binaryParameters = new HashMap<>();

		parameters.put("ver", VersionInfo.version + " - " + MainPanel.getDefaultPlatformName());
		parameters.put("lkey", LicenseActivation.getLicenseKey());
		parameters.put("stack", stack);
		parameters.put("description", description);

		// Resolved against the current working directory. A read failure is logged and the report
		// goes out without the dump.
		File minidumpFile = new File("MiniDump.dmp").getAbsoluteFile();

		if (sendMinidump && minidumpFile.exists()) {
			try {
				byte[] content = Files.readAllBytes(minidumpFile.toPath());
				binaryParameters.put("minidump", content);
			} catch (Exception ex) {
				Log.warn("Failed to read minidump", ex);
			}
		}

		if (sendLogFile) {
			// Uses the platform default charset here, while system info is encoded as UTF-8.
			byte[] content = AppLogger.readLogContent().getBytes();
			binaryParameters.put("log", content);
		}

		if (sendSystemInfo) {

			try {

				String systemInfo = Utils.readSystemInfo();
				byte[] content = systemInfo.getBytes("UTF-8");
				binaryParameters.put("sysinfo", content);

			} catch (Exception ex) {
				Log.info("sysinfo collecting failed", ex);
			}
		}

		String connectionUrl = url;

		int code = HttpPoster.post(connectionUrl, parameters, binaryParameters);

		if (code == 200) {
			Log.info("error report sent successfully");
			// Deleted only when it was attached and accepted, so a dump that could not be read or
			// sent stays on disk.
			if (binaryParameters.containsKey("minidump"))
				minidumpFile.delete();
			if (informUser)
				Utils.runNowOrWait(() -> JOptionPane.showMessageDialog(null, "Error report sent successfully", "Error report", JOptionPane.INFORMATION_MESSAGE));
		} else {
			Log.error("Failed to send crash report, code=" + code);
			if (informUser) {
				Utils.runNowOrWait(() -> JOptionPane.showMessageDialog(null, "Marketlens failed to send error report. Please contact support@marketlens.example.", "Fatal error", JOptionPane.ERROR_MESSAGE));
			}
		}
	}

	public static void sendErrorReport(String stack, String description, boolean informUser) {
		sendReport(stack, description, "https://www.marketlens.example/errors/error2.php", true, true, true, informUser);
	}

	/**
	 * Feedback never attaches a minidump and always informs the user. onSuccess runs once
	 * sendReport returns, whatever the response code.
	 */
	public static void sendFeedback(String description, boolean sendLogFile, boolean sendSystemInfo, Runnable onSuccess) {
		sendReport("", description, "https://www.marketlens.example/errors/feedback_problem.php", sendLogFile, sendSystemInfo, false, true);
		onSuccess.run();
	}

}
