package velox.api.layer1.messages.indicators;

/**
 * How an indicator's values are ranged and formatted; unset parts keep the program's defaults.
 */
public class IndicatorDisplayLogic {
    public LimitsCalculator limitsCalculator;
    public ValuesFormatter valuesFormatter;

    public IndicatorDisplayLogic setLimitsCalculator(LimitsCalculator limitsCalculator) {
        this.limitsCalculator = limitsCalculator;
        return this;
    }

    public IndicatorDisplayLogic setValuesFormatter(ValuesFormatter valuesFormatter) {
        this.valuesFormatter = valuesFormatter;
        return this;
    }
}
