/*
 * Wraps the contract list; its alternate key is the singular Contract, not Contracts.
 */
package velox.js.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Contracts {
    @SerializedName(value = "contracts", alternate = "Contract")
    private List<Contract> contracts;

    public List<Contract> getContracts() {
        return contracts;
    }
}
