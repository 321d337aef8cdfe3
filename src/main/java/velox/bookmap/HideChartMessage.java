package velox.bookmap;

/**
 * Asks to hide the chart window of an alias.
 */
public class HideChartMessage {
    public final String alias;

    public HideChartMessage(String alias) {
        this.alias = alias;
    }
}
