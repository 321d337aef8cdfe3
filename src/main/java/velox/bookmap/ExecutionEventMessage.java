package velox.bookmap;

/**
 * Asks the recorder to store an execution of an alias: first is the order id, second the size
 * and third the price.
 */
public class ExecutionEventMessage {
    public final String alias;
    public final String first;
    public final int second;
    public final double third;

    public ExecutionEventMessage(String alias, String first, double third, int second) {
        this.alias = alias;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
