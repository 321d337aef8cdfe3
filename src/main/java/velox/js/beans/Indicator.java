/*
 * Gson target for one named indicator and its values block; id and style are read from lowercase
 * or capitalized keys but have no getters.
 */
package velox.js.beans;

import com.google.gson.annotations.SerializedName;

public class Indicator {
    @SerializedName(value = "id", alternate = "Id")
    private String id;
    @SerializedName(value = "name", alternate = "Name")
    private String name;
    @SerializedName(value = "style", alternate = "Style")
    private String style;
    @SerializedName(value = "values", alternate = "Values")
    private Values values;

    public String getName() {
        return name;
    }

    public Values getValues() {
        return values;
    }
}
