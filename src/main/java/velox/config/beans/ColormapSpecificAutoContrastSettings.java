/*
 * Holds one colormap's auto-contrast settings: an integer contrast, two lookup values (xlut,
 * zlut), a colormap split, and a white and a black cutoff, each with an enable flag, a double
 * cutoff value and an integer percent. Every field starts from the class constants. The id-taking
 * constructor and both reset methods then pass the object to Utils so it can adjust the values for
 * that colormap. The copy constructor duplicates the ten primitive fields. Gson maps the fields to
 * JSON; the split is stored under its own key.
 */
package velox.config.beans;

import com.google.gson.annotations.SerializedName;

import velox.common.Utils;

public class ColormapSpecificAutoContrastSettings {
    private final static int DEFAULT_CONTRAST = 50;
    private final static boolean DEFAULT_IS_EXEC_WHITE_CUTOFF = false;
    /**
     * The white cutoff starts at -1 and the black cutoff at 0; both are ints here and are widened
     * to double when assigned to their fields.
     */
    private final static int DEFAULT_WHITE_CUTOFF = -1;
    private final static int DEFAULT_PERCENT_WHITE_CUTOFF = 96;
    private final static boolean DEFAULT_IS_EXEC_BLACK_CUTOFF = false;
    private final static int DEFAULT_BLACK_CUTOFF = 0;
    private final static int DEFAULT_PERCENT_BLACK_CUTOFF = 15;
    private final static int DEFAULT_XLUT = 60;
    private final static int DEFAULT_ZLUT = 70;
    private final static int DEFAULT_COLOR_MAP_SPLIT = 90;

    private int contrast;
    private int xlut;
    private int zlut;
    /**
     * Gson reads and writes this field under the JSON key "cs-2", not under its field name, so
     * renaming the field keeps stored data readable but changing the annotation does not.
     */
    @SerializedName("cs-2")
    private int colorMapSplit;
    private boolean isExecWhiteCutOff;
    private double whiteCutOff;
    private int percentWhiteCutOff;
    private boolean isExecBlackCutOff;
    private double blackCutOff;
    private int percentBlackCutOff;

    /**
     * Gson uses a no-argument constructor when one exists, so any field absent from the JSON keeps
     * the default set here.
     */
    public ColormapSpecificAutoContrastSettings() {
        loadDefaultSettings();
    }

    /**
     * Starts from the same defaults, then passes the colormap id and this object to
     * Utils.applyDefaultContrast, which runs last and so can overwrite any default.
     */
    public ColormapSpecificAutoContrastSettings(String colormapId) {
        loadDefaultSettings();
        Utils.applyDefaultContrast(colormapId, this);
    }

    /**
     * Copies all ten settings through the getters; since every field is a primitive, the new
     * object shares no state with the source.
     */
    public ColormapSpecificAutoContrastSettings(ColormapSpecificAutoContrastSettings settings) {
        this.contrast = settings.getContrast();
        this.isExecWhiteCutOff = settings.isExecWhiteCutOff();
        this.whiteCutOff = settings.getWhiteCutOff();
        this.percentWhiteCutOff = settings.getPercentWhiteCutOff();
        this.isExecBlackCutOff = settings.isExecBlackCutOff();
        this.blackCutOff = settings.getBlackCutOff();
        this.percentBlackCutOff = settings.getPercentBlackCutOff();
        this.xlut = settings.getXlut();
        this.zlut = settings.getZlut();
        this.colorMapSplit =  settings.getColorMapSplit();
    }

    /**
     * Public so an existing instance can be put back to the constants in place; the no-argument
     * and id constructors both rely on it.
     */
    public void loadDefaultSettings() {
        isExecWhiteCutOff = DEFAULT_IS_EXEC_WHITE_CUTOFF;
        whiteCutOff = DEFAULT_WHITE_CUTOFF;
        percentWhiteCutOff = DEFAULT_PERCENT_WHITE_CUTOFF;
        isExecBlackCutOff = DEFAULT_IS_EXEC_BLACK_CUTOFF;
        blackCutOff = DEFAULT_BLACK_CUTOFF;
        percentBlackCutOff = DEFAULT_PERCENT_BLACK_CUTOFF;
        contrast = DEFAULT_CONTRAST;
        xlut = DEFAULT_XLUT;
        zlut = DEFAULT_ZLUT;
        colorMapSplit = DEFAULT_COLOR_MAP_SPLIT;
    }

    /**
     * Resets the six cutoff fields, then the four advanced fields through
     * resetAdvancedColormapSettings, which calls Utils.applyDefaultContrastOpt with true.
     * Utils.applyDefaultContrastOpt is then called again with false, so it runs twice, and any
     * field the second call writes wins.
     */
    public void resetSettings(String colormapId) {
        isExecWhiteCutOff = DEFAULT_IS_EXEC_WHITE_CUTOFF;
        whiteCutOff = DEFAULT_WHITE_CUTOFF;
        percentWhiteCutOff = DEFAULT_PERCENT_WHITE_CUTOFF;
        isExecBlackCutOff = DEFAULT_IS_EXEC_BLACK_CUTOFF;
        blackCutOff = DEFAULT_BLACK_CUTOFF;
        percentBlackCutOff = DEFAULT_PERCENT_BLACK_CUTOFF;

        resetAdvancedColormapSettings(colormapId);

        Utils.applyDefaultContrastOpt(colormapId, this, false);
    }

    /**
     * Touches only contrast, xlut, zlut and the split and leaves the cutoffs as they are, then
     * lets Utils.applyDefaultContrastOpt adjust them for the colormap with the flag set to true.
     */
    public void resetAdvancedColormapSettings(String colormapId) {
        contrast = DEFAULT_CONTRAST;
        xlut = DEFAULT_XLUT;
        zlut = DEFAULT_ZLUT;
        colorMapSplit = DEFAULT_COLOR_MAP_SPLIT;

        Utils.applyDefaultContrastOpt(colormapId, this, true);
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public boolean isExecWhiteCutOff() {
        return isExecWhiteCutOff;
    }

    public void setExecWhiteCutOff(boolean isExecWhiteCutOff) {
        this.isExecWhiteCutOff = isExecWhiteCutOff;
    }

    public double getWhiteCutOff() {
        return whiteCutOff;
    }

    public void setWhiteCutOff(double whiteCutOff) {
        this.whiteCutOff = whiteCutOff;
    }

    public int getPercentWhiteCutOff() {
        return percentWhiteCutOff;
    }

    public void setPercentWhiteCutOff(int percentWhiteCutOff) {
        this.percentWhiteCutOff = percentWhiteCutOff;
    }

    public boolean isExecBlackCutOff() {
        return isExecBlackCutOff;
    }

    public void setExecBlackCutOff(boolean isExecBlackCutOff) {
        this.isExecBlackCutOff = isExecBlackCutOff;
    }

    public double getBlackCutOff() {
        return blackCutOff;
    }

    public void setBlackCutOff(double blackCutOff) {
        this.blackCutOff = blackCutOff;
    }

    public int getPercentBlackCutOff() {
        return percentBlackCutOff;
    }

    public void setPercentBlackCutOff(int percentBlackCutOff) {
        this.percentBlackCutOff = percentBlackCutOff;
    }

    public int getXlut() {
        return xlut;
    }

    public void setXlut(int xlut) {
        this.xlut = xlut;
    }

    public int getZlut() {
        return zlut;
    }

    public void setZlut(int zlut) {
        this.zlut = zlut;
    }

    public int getColorMapSplit() {
        return colorMapSplit;
    }

    public void setColorMapSplit(int colorMapSplit) {
        this.colorMapSplit = colorMapSplit;
    }
}
