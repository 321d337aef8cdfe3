/*
 * Gson target for one contract entry, exposing its symbol, date, description and nested indicator
 * group. Every field accepts either a lowercase or a capitalized JSON key, and type is read but
 * has no getter.
 */
package velox.js.beans;

import com.google.gson.annotations.SerializedName;

public class Contract {
    @SerializedName(value = "type", alternate = "Type")
    private String type;
    @SerializedName(value = "symbol", alternate = "Symbol")
    private String symbol;
    @SerializedName(value = "date", alternate = "Date")
    private String date;
    @SerializedName(value = "description", alternate = "Description")
    private String description;
    @SerializedName(value = "indicators", alternate = "Indicators")
    private Indicators indicators;

    public String getSymbol() {
        return symbol;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public Indicators getIndicators() {
        return indicators;
    }
}
