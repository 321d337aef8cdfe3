package velox.api.layer1.messages.indicators;

/**
 * The value range an indicator is displayed in.
 */
public class LimitsResponse {
    public double minValue;
    public double maxValue;

    public LimitsResponse(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
}
