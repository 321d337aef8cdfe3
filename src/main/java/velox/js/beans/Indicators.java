/*
 * Holds an indicator list keyed as indicators or the singular Indicator; count and view are parsed
 * as strings but have no getters.
 */
package velox.js.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Indicators {
    @SerializedName(value = "count", alternate = "Count")
    private String count;
    @SerializedName(value = "view", alternate = "View")
    private String view;
    @SerializedName(value = "indicators", alternate = "Indicator")
    private List<Indicator> indicators;

    public List<Indicator> getIndicators() {
        return indicators;
    }
}
