/*
 * Exposes a study's clustering choice and derives from it the parameter in effect and an optional
 * smart parameter for a second pass.
 */
package velox.config.beans.studies;

import velox.bookmap.TimeClusteringItem;

public interface ClusterableSettings {

    ClusteringType getClusteringType();

    TimeClusteringItem getTimeClusteringItem();

    double getClusteringSmartParam();

    Integer getClusteringVolumeParam();

    boolean isApplySmartClusteringOnTop();

    default double getSecondPassClusteringSmartParam(){
        ClusteringType clusteringType = getClusteringType();
        // Example: BY_VOLUME with smart-on-top set returns the smart parameter, while SMART or
        // NONE always return NaN, which callers must test with Double.isNaN.
        if(clusteringType != ClusteringType.SMART && clusteringType != ClusteringType.NONE && isApplySmartClusteringOnTop()){
            return getClusteringSmartParam();
        }else{
            return Double.NaN;
        }
    }

    Integer[] getClusteringVolumeHistory();

    void addClusteringVolumeHistoryEntry(Integer volume);

    default double getSelectedTypeParam(){
        switch(getClusteringType()) {
            case BY_TIME:
                return getTimeClusteringItem().timeParamSeconds;
            case BY_VOLUME:
                // A null volume parameter throws NullPointerException on unboxing; BY_PRICE falls
                // through to 0.
                return getClusteringVolumeParam();
            case SMART:
                return getClusteringSmartParam();
            case NONE:
            default:
                return 0;
        }
    };
}
