package velox.bookmap;

/**
 * Restarts the chart of an alias and resets its zoom; a null alias means every chart.
 */
public class ResetChartMessage {
    private final String alias;

    public ResetChartMessage(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
