/*
 * Checks for a newer macOS build by sending the running version's four numbers as query
 * parameters, reading the JSON reply into NewerVersionResponse, and telling the user in message
 * dialogs. A blank version in the reply means the build is current. Silent checks show nothing on
 * a load failure or when current, and show a newer build only if it was not announced before. The
 * announced version is then saved in the update settings.
 */
package velox.bookmap;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;

import velox.api.layer1.common.Log;
import velox.config.beans.UpdateSettings;
import velox.updater.mac.NewerVersionResponse;

public class MacUpdater {

    public static void checkMacUpdate(boolean silent, BookmapApi app) {
        AppVersion current = AppVersion.current();
        Map<String, String> data = new HashMap<>();
        data.put("major", String.valueOf(current.getMajor()));
        data.put("minor1", String.valueOf(current.getMinor()));
        data.put("minor2", String.valueOf(current.getPatch()));
        data.put("build", String.valueOf(current.getBuild()));
        String url = StringSubstitutor.replace(
                "https://updates.example/api/v1/update/mac_latest_version.php?major=${major}&minor1=${minor1}&minor2=${minor2}&build=${build}",
                data);
        NewerVersionResponse response = null;
        try {
            URL loadBuildInfoUrl = new URL(url);
            HttpURLConnection con = (HttpURLConnection) loadBuildInfoUrl.openConnection();
            con.setRequestMethod("GET");
            con.connect();
            int statusCode = con.getResponseCode();
            // Any status other than 200 counts as a failure, and no body is read.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Log.error("Can't load mac update info. Server returned code: " + statusCode);
                showLoadFailure(silent, app);
                return;
            }
            // Try-with-resources closes the stream after Gson has read the whole reply.
            try (InputStream inputStream = con.getInputStream()) {
                response = new Gson().fromJson(new InputStreamReader(inputStream), NewerVersionResponse.class);
            }
        } catch (IOException e) {
            Log.error("Error loading mac latest build info", e);
            showLoadFailure(silent, app);
            return;
        }
        if (StringUtils.isBlank(response.getVersion())) {
            if (!silent) {
                JOptionPane.showMessageDialog(app.getCurrentInstrument().getFrame(), "Your marketlens build is up to date",
                        "Update", JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }
        UpdateSettings updateSettings = SettingsManager.getInstance().getGeneralSettings().getUpdateSettings();
        String macLastNotifiedVersion = updateSettings.getMacLastNotifiedVersion();
        // A silent check notifies only when nothing was notified before, or when the new version
        // sorts after the last notified one. The comparison is numeric, component by component.
        if (!silent || StringUtils.isBlank(macLastNotifiedVersion)
                || compareVersions(macLastNotifiedVersion, response.getVersion()) < 0) {
            JOptionPane.showMessageDialog(app.getCurrentInstrument().getFrame(), createUpdateMessage(response), "Update",
                    JOptionPane.INFORMATION_MESSAGE);
        }
        // The version is saved whether or not a dialog was shown, so a later silent check
        // returning the same version compares equal and stays quiet.
        updateSettings.setMacLastNotifiedVersion(response.getVersion());
    }

    /**
     * Splits both strings on runs of non-digits and compares the parts as text, so large numbers
     * cannot overflow: leading zeros are stripped, a longer digit string is larger, and equal
     * lengths compare as text. For 1.10 against 1.9 the second parts are 10 and 9, length 2 beats
     * 1, so the result is positive. A missing part counts as empty, like zero, and if all parts
     * match, as with 1.0 and 1, the raw strings decide.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\D+");
        String[] pb = b.split("\\D+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? StringUtils.stripStart(pa[i], "0") : "";
            String y = i < pb.length ? StringUtils.stripStart(pb[i], "0") : "";
            if (x.length() != y.length()) {
                return Integer.compare(x.length(), y.length());
            }
            int c = x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return a.compareTo(b);
    }

    /**
     * A non-editable HTML pane is used so the download link can be clicked;
     * Threads.hyperlinkListener handles the click.
     */
    private static JEditorPane createUpdateMessage(NewerVersionResponse info) {
        JEditorPane jEditorPane = new JEditorPane("text/html",
                "<html>New build " + info.getVersion()
                        + " is available: <a href=\"http://updates.example/current/mac\" style=\"color: #FFFFFF\"> download</a>");
        jEditorPane.setEditable(false);
        jEditorPane.addHyperlinkListener(Threads.hyperlinkListener);
        return jEditorPane;
    }

    /**
     * Silent checks fail without a dialog, since the caller has already logged the error.
     */
    private static void showLoadFailure(boolean silent, BookmapApi app) {
        if (silent) {
            return;
        }
        JOptionPane.showMessageDialog(app.getCurrentInstrument().getFrame(), "Failed to load mac latest build info", "Update",
                JOptionPane.ERROR_MESSAGE);
    }

}
