/*
 * Stores two layout weights, 2 and 1 by default, and whether the PnL and position chart is shown.
 * The chart getter reports true only while FeatureFlags.pnlAndPositionChart is on. The stored
 * choice is kept either way, so it comes back once the flag is set.
 */
package velox.config.beans;

import velox.bookmap.FeatureFlags;

public class GlTableAndChartHolderSettings {

    private double weightA;
    private double weightB;
    private boolean isPnlAndPositionChartShown;

    public GlTableAndChartHolderSettings() {
        this.setDefaults();
    }

    /**
     * A null source gives the defaults instead of failing.
     */
    public GlTableAndChartHolderSettings(GlTableAndChartHolderSettings other) {
        if (other == null) {
            this.setDefaults();
        } else {
            this.weightA = other.weightA;
            this.weightB = other.weightB;
            this.isPnlAndPositionChartShown = other.isPnlAndPositionChartShown;
        }
    }

    public void setDefaults() {
        this.weightA = 2;
        this.weightB = 1;
        this.isPnlAndPositionChartShown = false;
    }

    public double getWeightA() {
        return this.weightA;
    }

    public void setWeightA(double weightA) {
        this.weightA = weightA;
    }

    public double getWeightB() {
        return this.weightB;
    }

    public void setWeightB(double weightB) {
        this.weightB = weightB;
    }

    public boolean isPnlAndPositionChartShown() {
        return FeatureFlags.pnlAndPositionChart ? this.isPnlAndPositionChartShown : false;
    }

    public void setPnlAndPositionChartShown(boolean isPnlAndPositionChartShown) {
        this.isPnlAndPositionChartShown = isPnlAndPositionChartShown;
    }

}
