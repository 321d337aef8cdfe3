package velox.bookmap;

/**
 * Asks to show the chart window of an alias.
 */
public class ShowChartMessage {
    public final String alias;

    public ShowChartMessage(String alias) {
        this.alias = alias;
    }
}
