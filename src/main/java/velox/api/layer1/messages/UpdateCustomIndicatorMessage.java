package velox.api.layer1.messages;

import velox.bookmap.Aggregatable;

/**
 * A new value of the custom indicator indicatorName on the instrument alias; stored in the
 * instrument's event tree like other aggregatable messages.
 */
public class UpdateCustomIndicatorMessage extends Aggregatable {
    private static final long serialVersionUID = 1L;

    private final String indicatorName;
    private final double indicatorValue;

    public UpdateCustomIndicatorMessage(String alias, String indicatorName, double indicatorValue) {
        this.alias = alias;
        this.indicatorName = indicatorName;
        this.indicatorValue = indicatorValue;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public double getIndicatorValue() {
        return indicatorValue;
    }
}
