/*
 * Holds heatmap options: activity, extended display, order book aggregation, a smoothing filter
 * with its length and sigma, and a set of reset types with a reset interval in minutes. The no-arg
 * constructor applies loadDefaultSettings; the copy constructor copies each value and gives the
 * copy its own reset-type set. Reset types change only through addResetType and removeResetType,
 * since getResetTypes hands out a read-only view.
 */
package velox.config.beans.studies;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HeatmapSettings {

    public static enum FilterType{
        Auto,
        Average,
        Gaussian,
        None
    }

    public static enum ResetType{
        EOD,
        INTERVAL,
        NONE // saved value type
    }

    private static final boolean DEFAULT_IS_ACTIVE = true;
    public static final boolean DEFAULT_SHOW_EXTENDED = true;
    private static final boolean DEFAULT_AGGREGATE_ORDERBOOK = false;
    private static final FilterType DEFAULT_FILTER_TYPE = FilterType.Auto;
    /**
     * Nothing in this class adds to this set, so loading defaults, or copying from a source whose
     * set is null, enables no reset type.
     */
    private static final Set<ResetType> DEFAULT_RESET_TYPES = Collections.newSetFromMap(new ConcurrentHashMap<ResetType, Boolean>());
    public static final int DEFAULT_RESET_INTERVAL = 5;

    private static final int DEFAULT_AVERAGE_LENGTH = 7;
    private static final int DEFAULT_GAUSSIAN_SIGMA = 5;

    private boolean isActive;
    private boolean showExtended;
    private boolean aggregateOrderBook;
    private FilterType filterType;
    private int averageFilterLength;
    private int gaussianFilterSigma;
    /**
     * Backed by a ConcurrentHashMap, so it can be read and changed from several threads, and
     * adding null throws NullPointerException.
     */
    private Set<ResetType> resetTypes;
    private int resetInterval; // in minutes

    /**
     * The int default widens to a float, so this returns 5.0.
     */
    public static float getDefaultGaussianSigma(){
        return DEFAULT_GAUSSIAN_SIGMA;
    }

    public HeatmapSettings() {
        loadDefaultSettings();
    }

    public HeatmapSettings(HeatmapSettings heatmapSettings) {
        this.isActive = heatmapSettings.isActive;
        this.showExtended = heatmapSettings.showExtended;
        this.aggregateOrderBook = heatmapSettings.aggregateOrderBook;
        this.filterType = heatmapSettings.filterType;
        this.averageFilterLength = heatmapSettings.averageFilterLength;
        this.gaussianFilterSigma = heatmapSettings.gaussianFilterSigma;

        // A fresh set, so reset-type changes on the copy do not reach the source.
        this.resetTypes = Collections.newSetFromMap(new ConcurrentHashMap<ResetType, Boolean>());
        // A null set in the source is replaced by the defaults instead of being copied.
        if(heatmapSettings.resetTypes == null){
            this.resetTypes.addAll(DEFAULT_RESET_TYPES);
        }else{
            this.resetTypes.addAll(heatmapSettings.resetTypes);
        }

        this.resetInterval = heatmapSettings.resetInterval;
    }

    public Set<ResetType> getResetTypes() {
        // An unmodifiable view: changes made later through addResetType or removeResetType show
        // through it, while calling its own add or remove throws UnsupportedOperationException.
        return Collections.unmodifiableSet(this.resetTypes);
    }

     /**
     *  Adds a new ResetType to the set if it does not already exist
     * @param newResetType
     */
    public void addResetType(ResetType newResetType) {
        resetTypes.add(newResetType);
    }

     /**
     *  Removes a ResetType from the set if it exists in it.
     * @param resetType
     */
    public void removeResetType(ResetType resetType) {
        resetTypes.remove(resetType);
    }


    public boolean isEnabledResetType(ResetType resetType) {
        // Example: after loadDefaultSettings and then addResetType(EOD), EOD gives true and
        // INTERVAL gives false.
        return resetTypes.contains(resetType);
    }

    public int getResetInterval() {
        return resetInterval;
    }

    public void setResetInterval(int resetInterval) {
        this.resetInterval = resetInterval;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isShowExtended() {
        return showExtended;
    }

    public boolean isAggregateOrderBook() {
        return aggregateOrderBook;
    }

    public void setAggregateOrderBook(boolean heatmapAggregateOrderBook) {
        this.aggregateOrderBook = heatmapAggregateOrderBook;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public int getAverageFilterLength() {
        return averageFilterLength;
    }

    public int getGaussianFilterSigma() {
        return gaussianFilterSigma;
    }



    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setShowExtended(boolean isShowExtended) {
        this.showExtended = isShowExtended;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    public void setAverageFilterLength(int averageLength) {
        this.averageFilterLength = averageLength;
    }

    public void setGaussianFilterSigma(int gaussianSigma) {
        this.gaussianFilterSigma = gaussianSigma;
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    public HeatmapSettings loadDefaultSettings() {
        isActive = DEFAULT_IS_ACTIVE;
        showExtended = DEFAULT_SHOW_EXTENDED;
        aggregateOrderBook = DEFAULT_AGGREGATE_ORDERBOOK;
        filterType = DEFAULT_FILTER_TYPE;
        averageFilterLength = DEFAULT_AVERAGE_LENGTH;
        gaussianFilterSigma = DEFAULT_GAUSSIAN_SIGMA;
        // own copy, so that adding or removing reset types leaves the shared defaults untouched
        resetTypes = Collections.newSetFromMap(new ConcurrentHashMap<ResetType, Boolean>());
        resetTypes.addAll(DEFAULT_RESET_TYPES);
        resetInterval = DEFAULT_RESET_INTERVAL;
        return this;
    }

}
