/*
 * Holds update preferences: a build score tier, a list of ignored versions, an installer path, a
 * stable-to-beta flag and a last notified version for Mac. getStabilityScore adds a fixed base, an
 * optional modifier read from SettingsStore and the tier's score into one number; the other
 * members are plain accessors.
 */
package velox.config.beans;

import java.util.ArrayList;

import org.apache.commons.lang3.ObjectUtils;

import velox.bookmap.SettingsStore;

public class UpdateSettings {
    public enum BuildScore {
        HIGH     (0.4),
        MEDIUM   (0.2),
        LOW      (0.);

        private double score;
        private BuildScore(double score) {
            this.score = score;
        }
        public double getScore() {
            return score;
        }
    }

    private static final double BASE_STABILITY_COST =  0.2;
    private BuildScore buildScore = BuildScore.HIGH;
    private ArrayList<String> ignoredVersions = new ArrayList<String>();

    private String installerPath = null;
    private boolean updateStableToBeta;

    // MAC-specific
    private String macLastNotifiedVersion;

    public double getStabilityScore() {
        String s = SettingsStore.getSetting("update-stability-modifier");
        // A missing setting counts as 0, and a value that is not a number makes Double.parseDouble
        // throw NumberFormatException. With no setting and the default HIGH tier the result is 0.2
        // + 0 + 0.4 = 0.6; with a modifier of 0.1 and LOW it is 0.2 + 0.1 + 0 = 0.3.
        return BASE_STABILITY_COST + Double.parseDouble(ObjectUtils.firstNonNull(s, "0")) + buildScore.score;
    }

    public ArrayList<String> getIgnoredVersions() {
        // Returns the live list, so changes the caller makes change these settings.
        return ignoredVersions;
    }

    public String getInstallerPath() {
        return installerPath;
    }

    public void setInstallerPath(String installerPath) {
        this.installerPath = installerPath;
    }

    public boolean isUpdateStableToBeta() {
        return updateStableToBeta;
    }

    public void setUpdateStableToBeta(boolean updateStableToBeta) {
        this.updateStableToBeta = updateStableToBeta;
    }

    public BuildScore getBuildScore() {
        return buildScore;
    }

    public void setBuildScore(BuildScore buildScore) {
        this.buildScore = buildScore;
    }

    public String getMacLastNotifiedVersion() {
        return macLastNotifiedVersion;
    }

    public void setMacLastNotifiedVersion(String macLastNotifiedVersion) {
        this.macLastNotifiedVersion = macLastNotifiedVersion;
    }
}
