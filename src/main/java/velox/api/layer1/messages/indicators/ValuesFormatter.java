package velox.api.layer1.messages.indicators;

/**
 * Formats an indicator's values for its widget and tooltip.
 */
public interface ValuesFormatter {
    String formatWidget(double value);

    String formatTooltip(double value, double min, double max, int numAxisSteps);

    /**
     * The widget value on the instrument alias; the same as without it unless overridden.
     */
    default String formatWidget(String alias, double value) {
        return formatWidget(value);
    }

    /**
     * The tooltip on the instrument alias; the same as without it unless overridden.
     */
    default String formatTooltip(String alias, double value, double min, double max, int numAxisSteps) {
        return formatTooltip(value, min, max, numAxisSteps);
    }
}
