/*
 * Middle layer of the tree, holding the contracts wrapper under either key.
 */
package velox.js.beans;

import com.google.gson.annotations.SerializedName;

public class JsData {
    @SerializedName(value = "contracts", alternate = "Contracts")
    private Contracts contracts;

    public Contracts getContracts() {
        return contracts;
    }
}
