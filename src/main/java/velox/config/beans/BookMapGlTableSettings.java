/*
 * Holds the table's recentering options in a nested settings object that is created with defaults
 * and deep copied by the copy constructors. The nested class keeps its values in boxed fields so
 * that a missing value can stay null, and most getters replace null with a fixed default, so
 * readers get a usable value even when stored data lacked a field. Defaults are applied in two
 * steps, first the mode and tolerance values, then the zoom fields through setZoomDefaults, which
 * can also be called on its own.
 */
package velox.config.beans;

import java.util.concurrent.TimeUnit;

public class BookMapGlTableSettings {

	private RecenterSettings recenterSettings;
	
	public static class RecenterSettings {
		/**
		 * Each mode carries the label returned by getDisplayName, which is separate from the
		 * constant name used by toString and valueOf.
		 */
		public static enum RecenterMode { 
			AUTO ("auto/BBO"), 
			TRADES ("auto/trades"), 
			NONE ("none"), 
			CURRENT ("last price");

			private final String displayName;
			
			RecenterMode(String displayName) {
				this.displayName = displayName;
			}
			
			public String getDisplayName() {
				return displayName;
			}
		}

		public static enum ToleranceMode { ABSOLUTE, PERCENTAGE }
		
		private static final RecenterMode DEFAULT_RECENTER_MODE = RecenterMode.AUTO;
		private static final ToleranceMode DEFAULT_TOLERANCE_MODE = ToleranceMode.ABSOLUTE;
		private static final Integer DEFAULT_ABSOLUTE_TOLERANCE_VALUE = 1;
		private static final Integer DEFAULT_CURRENT_PERCENTAGE_TOLERANCE_VALUE = 10;
		/**
		 * Thirty minutes in nanoseconds is 1,800,000,000,000, which is beyond the int range, so
		 * this value and timeWidth are longs.
		 */
		private static final long DEFAULT_TIME_WIDTH = TimeUnit.MINUTES.toNanos(30);
		private static final Integer DEFAULT_AUTO_BOUND_DISTANCE_BASE = 10;
		private static final Integer DEFAULT_AUTO_PERCENTAGE_TOLERANCE_VALUE = 20;
		
		private RecenterMode recenterMode;
		
		private ToleranceMode toleranceMode;
		private Integer currentAbsoluteToleranceValue;
		private Integer currentPercentageToleranceValue;
		private Long timeWidth;
		private Integer autoBoundDisatanceBase;
		private Integer autoPercentageToleranceValue;
		/**
		 * These two have no default: setZoomDefaults clears them to null, and their getters return
		 * null as stored.
		 */
		private Integer noneRefPrice;
		private Integer noneHeight;
		
		public RecenterSettings() {
			setDefaults();
		}
		
		/**
		 * Copies through the getters, so a null field in the source becomes its default here,
		 * except noneRefPrice and noneHeight, which stay null.
		 */
		public RecenterSettings(RecenterSettings settings) {
			this.recenterMode = settings.getRecenterMode();
			this.toleranceMode = settings.getToleranceMode();
			this.currentAbsoluteToleranceValue = settings.getCurrentAbsoluteToleranceValue();
			this.currentPercentageToleranceValue = settings.getCurrentPercentageToleranceValue();
			this.timeWidth = settings.getTimeWidth();
			this.autoBoundDisatanceBase = settings.getAutoBoundDisatanceBase();
			this.autoPercentageToleranceValue = settings.getAutoPercentageToleranceValue();
			this.noneHeight = settings.getNoneHeight();
			this.noneRefPrice = settings.getNoneRefPrice();
		}
		
		private void setDefaults() {
			recenterMode = DEFAULT_RECENTER_MODE;
			toleranceMode = DEFAULT_TOLERANCE_MODE;
			currentAbsoluteToleranceValue = DEFAULT_ABSOLUTE_TOLERANCE_VALUE;
			currentPercentageToleranceValue = DEFAULT_CURRENT_PERCENTAGE_TOLERANCE_VALUE;
			autoPercentageToleranceValue = DEFAULT_AUTO_PERCENTAGE_TOLERANCE_VALUE;
			
			setZoomDefaults();
		}
		
		/**
		 * Resets only the time width, the bound base and the two none-mode values, and leaves the
		 * modes and tolerance values as they are.
		 */
		public void setZoomDefaults(){
			timeWidth = DEFAULT_TIME_WIDTH;
			autoBoundDisatanceBase = DEFAULT_AUTO_BOUND_DISTANCE_BASE;
			noneRefPrice = null;
			noneHeight = null;
		}
		
		public RecenterMode getRecenterMode() {
			return recenterMode == null ? DEFAULT_RECENTER_MODE : recenterMode;
		}
		
		public void setRecenterMode(RecenterMode recenterMode) {
			this.recenterMode = recenterMode;
		}
		
		public ToleranceMode getToleranceMode() {
			return toleranceMode == null ? DEFAULT_TOLERANCE_MODE : toleranceMode;
		}
		
		public void setToleranceMode(ToleranceMode toleranceMode) {
			this.toleranceMode = toleranceMode;
		}
		
		public Integer getCurrentAbsoluteToleranceValue() {
			return currentAbsoluteToleranceValue == null ? DEFAULT_ABSOLUTE_TOLERANCE_VALUE : currentAbsoluteToleranceValue;
		}
		
		public void setCurrentAbsoluteToleranceValue(Integer currentAbsoluteToleranceValue) {
			this.currentAbsoluteToleranceValue = currentAbsoluteToleranceValue;
		}
		
		public Integer getCurrentPercentageToleranceValue() {
			return currentPercentageToleranceValue == null ? DEFAULT_CURRENT_PERCENTAGE_TOLERANCE_VALUE : currentPercentageToleranceValue;
		}
		
		public void setCurrentPercentageToleranceValue(Integer currentPercentageToleranceValue) {
			this.currentPercentageToleranceValue = currentPercentageToleranceValue;
		}
		
		public long getTimeWidth() {
			return timeWidth == null ? DEFAULT_TIME_WIDTH : timeWidth;
		}
		
		/**
		 * Takes a primitive, so after this call timeWidth is no longer null and cannot be set back
		 * to null through this setter.
		 */
		public void setTimeWidth(long timeWidth) {
			this.timeWidth = timeWidth;
		}
		
		public int getAutoBoundDisatanceBase() {
			return autoBoundDisatanceBase == null ? DEFAULT_AUTO_BOUND_DISTANCE_BASE : autoBoundDisatanceBase;
		}
		
		public void setAutoBoundDisatanceBase(int autoBoundDisatanceBase) {
			this.autoBoundDisatanceBase = autoBoundDisatanceBase;
		}
		
		public Integer getNoneRefPrice() {
			return noneRefPrice;
		}
		
		public void setNoneRefPrice(Integer noneRefPrice) {
			this.noneRefPrice = noneRefPrice;
		}
		
		public Integer getNoneHeight() {
			return noneHeight;
		}
		
		public void setNoneHeight(Integer noneHeight) {
			this.noneHeight = noneHeight;
		}
		
		public Integer getAutoPercentageToleranceValue() {
			return autoPercentageToleranceValue == null ? DEFAULT_AUTO_PERCENTAGE_TOLERANCE_VALUE : autoPercentageToleranceValue;
		}
		
		public void setAutoPercentageToleranceValue(Integer autoPercentageToleranceValue) {
			this.autoPercentageToleranceValue = autoPercentageToleranceValue;
		}
		
		@Override
		public String toString() {
			// Prints the raw fields, so an unset field shows as null here while its getter would
			// give the default; the time, bound and none-mode fields are left out.
			return "Mode " + recenterMode + " tol = " + toleranceMode + " abs: " + currentAbsoluteToleranceValue + " % " + currentPercentageToleranceValue;
		}
	}

	public BookMapGlTableSettings() {
		recenterSettings = new RecenterSettings();
		setDefaults();
	}
	
	/**
	 * A null source gives the same state as the no-argument constructor; otherwise the nested
	 * settings are copied rather than shared, and the source's recenterSettings must not be null.
	 */
	public BookMapGlTableSettings(BookMapGlTableSettings settings) {
		if (settings == null) {
			recenterSettings = new RecenterSettings();
			setDefaults();
		} else {
			this.recenterSettings = new RecenterSettings(settings.recenterSettings);
		}
	}
	
	public void setDefaults() {
	}

	/**
	 * Returns the live nested object, so changes made through it alter this settings instance
	 * directly.
	 */
	public RecenterSettings getRecenterSettings() {
		return recenterSettings;
	}
	
	@Override
	public String toString() {
		return "BookMapGlTableSettings [recenterSettings=" + recenterSettings + "]";
	}

}
