/*
 * Top of the Gson tree; its alternate key is the all-caps JSData.
 */
package velox.js.beans;

import com.google.gson.annotations.SerializedName;

public class JsDataRoot {
    @SerializedName(value = "jsData", alternate = "JSData")
    private JsData jsData;

    public JsData getJsData() {
        return jsData;
    }
}
