package velox.api.layer1.annotations;

/**
 * Versions of the layer 1 API. Plugins built for a version above the highest are not offered.
 */
public enum Layer1ApiVersionValue {
    VERSION1(1);

    private final int numericValue;

    private Layer1ApiVersionValue(int numericValue) {
        this.numericValue = numericValue;
    }

    public int getNumericValue() {
        return numericValue;
    }

    public static Layer1ApiVersionValue getHighestVersion() {
        Layer1ApiVersionValue[] values = values();
        return values[values.length - 1];
    }
}
