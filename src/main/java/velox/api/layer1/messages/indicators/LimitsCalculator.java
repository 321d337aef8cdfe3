package velox.api.layer1.messages.indicators;

/**
 * Gives the display range for values between min and max (NaN while there are none).
 */
public interface LimitsCalculator {
    LimitsResponse getLimits(double min, double max);
}
