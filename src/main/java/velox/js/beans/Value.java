/*
 * Gson target for one indicator value; unlike the other beans, each field maps to one capitalized
 * key only. Display text comes from label, falling back to legend, and can carry marks from the
 * three boolean flags.
 */
package velox.js.beans;

import com.google.gson.annotations.SerializedName;

public class Value {
    @SerializedName("Id")
    private String id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Legend")
    private String legend;
    @SerializedName("Label")
    private String label;
    @SerializedName("ForeColor")
    private String foreColor;
    @SerializedName("BackColor")
    private String backColor;
    @SerializedName("Content")
    private String content;
    /**
     * Absent flag keys leave these booleans false.
     */
    @SerializedName("R")
    private boolean isR;
    @SerializedName("CP")
    private boolean hasCp;
    @SerializedName("CN")
    private boolean hasCn;


    public String getName() {
        return name;
    }

    public String getForeColor() {
        return foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public String getContent() {
        return content;
    }

    /**
     * Appends marks in the fixed order R, CP, CN; for example label "Buy" with R and CN set gives
     * "Buy R CN". Null text stays null and gets no marks.
     */
    public String getTextWithMarks() {
        String text = getText();
        if (text != null) {
            if (isR) {
                text = text + " R";
            }
            if (hasCp) {
                text = text + " CP";
            }
            if (hasCn) {
                text = text + " CN";
            }
        }
        return text;
    }

    public String getText() {
        return label == null ? legend : label;
    }

    public boolean isR() {
        return isR;
    }
}
