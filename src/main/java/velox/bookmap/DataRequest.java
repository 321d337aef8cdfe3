package velox.bookmap;

/**
 * What to read from the event tree of one alias: which kind of events, aggregated or one by one.
 */
public class DataRequest {

    /**
     * DATA is market data, ORDER the user's orders and executions, TRADE the trades alone.
     */
    public enum RequestType {
        DATA, ORDER, TRADE
    }

    public final String alias;
    public final boolean aggregated;
    public final RequestType type;

    public DataRequest(String alias, boolean aggregated, RequestType type) {
        this.alias = alias;
        this.aggregated = aggregated;
        this.type = type;
    }

    @Override
    public String toString() {
        return "DataRequest [alias=" + alias + ", aggregated=" + aggregated + ", type=" + type + "]";
    }
}
