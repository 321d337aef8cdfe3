/*
 * Keeps auto-contrast options for a book map table in two layers: global flags and an interval
 * shared by all color schemes, and a map from scheme name to a per-scheme settings object. The
 * active scheme name picks which map entry the contrast, cutoff, lookup and split accessors read
 * and write, so setColorScheme should come before those calls. Entries are created the first time
 * a scheme is accessed.
 */
package velox.config.beans;

import java.util.HashMap;
import java.util.Map;

/**
 * Bean to store Auto contrast settings for BookMapTable.
 * 
 *
 */
public class AutoContrastSettings {
	
	private static final boolean DEFAULT_ADJUST_ON_RECENTERING = Boolean.TRUE;
	private static final boolean DEFAULT_ADJUST_ON_TIME = Boolean.TRUE;
	private static final int DEFAULT_ON_TIME = 10;
	private static final boolean DEFAULT_BLACK_CUTOFF_ON_TOOLSBAR = true;
	/**
	 * Transient, so serialization skips it and a restored object has no active scheme until
	 * setColorScheme is called; until then per-scheme accessors use an entry keyed by null, which
	 * HashMap accepts.
	 */
	private transient String activeColorScheme = null; // NOT to be saved!
	
	private boolean isAdjustOnRecentering;
	private boolean isAdjustOnTime;
	private boolean blackCutOffOnToolsBar;
	private int onTime;	
	/**
	 * Keeps the values of every scheme that has been made active, so switching to another scheme
	 * and back brings back the earlier contrast and cutoffs.
	 */
	private Map<String, ColormapSpecificAutoContrastSettings> colorSchemeToSettings = new HashMap<>();

	public AutoContrastSettings() {
	}

	/**
	 * Copies each per-scheme entry through its own copy constructor, so later edits to this object
	 * do not reach the source's entries; the active scheme name is carried over even though it is
	 * not saved.
	 */
	public AutoContrastSettings(AutoContrastSettings settings) {
		this.isAdjustOnRecentering = settings.isAdjustOnRecentering();
		this.isAdjustOnTime = settings.isAdjustOnTime();		
		this.blackCutOffOnToolsBar = settings.isBlackCutOffOnToolsBar();
		this.onTime = settings.getOnTime();
		this.activeColorScheme = settings.activeColorScheme;
		
		settings.colorSchemeToSettings.forEach((key, otherSettings) -> {
			this.colorSchemeToSettings.put(key, new ColormapSpecificAutoContrastSettings(otherSettings));
		});
	}
	
	/**
	 * Looks up the active scheme's entry and, if it is absent, creates and stores one for that
	 * name while holding the map's lock, so two callers under this lock cannot both create an
	 * entry.
	 */
	private ColormapSpecificAutoContrastSettings getCurrentSettings() {
		synchronized (colorSchemeToSettings) {
			ColormapSpecificAutoContrastSettings current = colorSchemeToSettings.get(activeColorScheme);
			
			if (current == null) {
				current = new ColormapSpecificAutoContrastSettings(activeColorScheme);
				colorSchemeToSettings.put(activeColorScheme, current);
			}
			
			return current;
		}
	}
	
	public void setColorScheme(String activeColorScheme) {
		this.activeColorScheme = activeColorScheme;
	}
	
	public String getActiveColorScheme() {
		return activeColorScheme;
	}

	public boolean isAdjustOnRecentering() {
		return isAdjustOnRecentering;
	}

	public void setAdjustOnRecentering(boolean isAdjustOnRecentering) {
		this.isAdjustOnRecentering = isAdjustOnRecentering;
	}

	public boolean isAdjustOnTime() {
		return isAdjustOnTime;
	}

	public void setAdjustOnTime(boolean isAdjustOnTime) {
		this.isAdjustOnTime = isAdjustOnTime;
	}

	public boolean isBlackCutOffOnToolsBar() {
		return blackCutOffOnToolsBar;
	}

	public void setBlackCutOffOnToolsBar(boolean blackCutOffOnToolsBar) {
		this.blackCutOffOnToolsBar = blackCutOffOnToolsBar;
	}	
	
	public int getOnTime() {
		return onTime;
	}

	public void setOnTime(int onTime) {
		this.onTime = onTime;
	}
	

	/**
	 * Sets the global flags to their defaults and drops every per-scheme entry, then returns this
	 * so it can be chained after the no-argument constructor, which leaves the flags false and the
	 * interval zero.
	 */
	public AutoContrastSettings loadDefaultSettings() {
		isAdjustOnRecentering = DEFAULT_ADJUST_ON_RECENTERING;
		isAdjustOnTime = DEFAULT_ADJUST_ON_TIME;
		onTime = DEFAULT_ON_TIME;
		blackCutOffOnToolsBar = DEFAULT_BLACK_CUTOFF_ON_TOOLSBAR;
		colorSchemeToSettings = new HashMap<>();
		return this;
	}

	/**
	 * Restores the global defaults, then resets only the active scheme's entry, passing it the
	 * scheme name; entries for other schemes keep their values.
	 */
	public void resetSettings() {
		isAdjustOnRecentering = DEFAULT_ADJUST_ON_RECENTERING;
		isAdjustOnTime = DEFAULT_ADJUST_ON_TIME;
		onTime = DEFAULT_ON_TIME;
		blackCutOffOnToolsBar = DEFAULT_BLACK_CUTOFF_ON_TOOLSBAR;
		isAdjustOnRecentering = DEFAULT_ADJUST_ON_RECENTERING;
		isAdjustOnTime = DEFAULT_ADJUST_ON_TIME;
		onTime = DEFAULT_ON_TIME;
		
		getCurrentSettings().resetSettings(activeColorScheme);
	}
	
	/**
	 * Unlike resetSettings, leaves blackCutOffOnToolsBar untouched and resets only the recentering
	 * and time flags and the interval before resetting the active scheme's advanced colormap
	 * values.
	 */
	public void resetAdvancedColormapSettings() {
		isAdjustOnRecentering = DEFAULT_ADJUST_ON_RECENTERING;
		isAdjustOnTime = DEFAULT_ADJUST_ON_TIME;
		onTime = DEFAULT_ON_TIME;
		
		getCurrentSettings().resetAdvancedColormapSettings(activeColorScheme);
	}

	public int getContrast() {
		return getCurrentSettings().getContrast();
	}

	public void setContrast(int contrast) {
		getCurrentSettings().setContrast(contrast);
	}

	public boolean isExecWhiteCutOff() {
		return getCurrentSettings().isExecWhiteCutOff();
	}

	public void setExecWhiteCutOff(boolean execWhiteCutOff) {
		getCurrentSettings().setExecWhiteCutOff(execWhiteCutOff);
	}

	/**
	 * Reads the active scheme's white cutoff through checkNegative, so a stored -0.3 is reported
	 * as 1.0.
	 */
	public double getWhiteCutOff() {
		return checkNegative(getCurrentSettings().getWhiteCutOff());
	}

	public void setWhiteCutOff(double whiteCutOff) {
		getCurrentSettings().setWhiteCutOff(whiteCutOff);
	}

	public int getPercentWhiteCutOff() {
		return getCurrentSettings().getPercentWhiteCutOff();
	}

	public void setPercentWhiteCutOff(int percentWhiteCutOff) {
		getCurrentSettings().setPercentWhiteCutOff(percentWhiteCutOff);
	}

	public boolean isExecBlackCutOff() {
		return getCurrentSettings().isExecBlackCutOff();
	}

	public void setExecBlackCutOff(boolean execBlackCutOff) {
		getCurrentSettings().setExecBlackCutOff(execBlackCutOff);
	}

	public double getBlackCutOff() {
		// a negative black cut off falls back to 1.0
		return checkNegative(getCurrentSettings().getBlackCutOff());
	}

	public void setBlackCutOff(double blackCutOff) {
		getCurrentSettings().setBlackCutOff(blackCutOff);
	}

	public int getPercentBlackCutOff() {
		return getCurrentSettings().getPercentBlackCutOff();
	}

	public void setPercentBlackCutOff(int percentBlackCutOff) {
		getCurrentSettings().setPercentBlackCutOff(percentBlackCutOff);
	}

	public int getXlut() {
		return getCurrentSettings().getXlut();
	}

	public void setXlut(int xlut) {
		getCurrentSettings().setXlut(xlut);
	}

	public int getZlut() {
		return getCurrentSettings().getZlut();
	}

	public void setZlut(int zlut) {
		getCurrentSettings().setZlut(zlut);
	}

	public int getColorMapSplit() {
		return getCurrentSettings().getColorMapSplit();
	}

	public void setColorMapSplit(int colorMapSplit) {
		getCurrentSettings().setColorMapSplit(colorMapSplit);
	}
	
	/**
	 * Maps any negative value to 1.0 and returns all others as they are, so -2.0 gives 1.0 and 0.0
	 * gives 0.0.
	 */
	private double checkNegative(double value) {
		return value < 0 ? 1.0 : value;
	}

}
