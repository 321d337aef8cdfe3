/*
 * Value list together with its count string.
 */
package velox.js.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Values {
    @SerializedName(value = "count", alternate = "Count")
    private String count;
    @SerializedName(value = "value", alternate = "Value")
    private List<Value> value;

    public List<Value> getValue() {
        // With assertions on, a null list passes only if count is "0"; callers then get a fresh
        // empty list on each call that is never stored.
        assert value != null || "0".equals(count);
        return value == null ? new ArrayList<>() : value;
    }
}
