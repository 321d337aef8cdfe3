/*
 * Adds the volume dots, VWAP, extended heatmap, candlestick bar and volume bar flags to the
 * inherited heatmap-part visibility flags. The visibility menu keeps one such snapshot per build.
 * The defaults are all on except candlestick bars. The provider sets all five flags itself before
 * building a menu.
 */
package velox.bookmap;

import velox.config.beans.studies.HeatmapPartsVisiblitySettings;

public class VisibleComponentsSettings extends HeatmapPartsVisiblitySettings {

	private boolean volumeDots = true;
	private boolean vwap = true;
	private boolean extended = true;
	private boolean candlestickBars = false;
	private boolean volumeBars = true;
	
	public VisibleComponentsSettings() {
		super();
	}
	
	/**
	 * Hands the given settings to the parent constructor; the five extra flags keep their defaults
	 * until set.
	 */
	public VisibleComponentsSettings(HeatmapPartsVisiblitySettings parent) {
		super(parent);
	}
	
	public boolean getVolumeDots() {
		return volumeDots;
	}
	
	public void setVolumeDots(boolean volumeDots) {
		this.volumeDots = volumeDots;
	}
	
	public boolean getVwap() {
		return vwap;
	}
	
	public void setVwap(boolean vwap) {
		this.vwap = vwap;
	}
	
	public boolean getVolumeBars() {
		return this.volumeBars;
	}
	
	public void setVolumeBars(boolean volumeBars) {
		this.volumeBars = volumeBars;
	}
	
	public boolean getExtended() {
		return this.extended;
	}
	
	public void setExtended(boolean extended) {
		this.extended = extended;
	}
	
	public boolean getCandlestickBars() {
		return this.candlestickBars;
	}
	
	public void setCandlestickBars(boolean candlestickBars) {
		this.candlestickBars = candlestickBars;
	}
	
}
