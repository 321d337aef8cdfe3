package velox.bookmap;

import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;

/**
 * Asks for the recorded history to be replayed into a generator before it gets live events.
 */
public class HistoryRequestMessage {
    /**
     * Full name of the generator; it is registered under this name once the history is replayed.
     */
    public final String alias;
    /**
     * True to replay from the start of the data, including backfilled data.
     */
    public final boolean fromStart;
    public final StrategyUpdateGenerator generator;

    public HistoryRequestMessage(String alias, boolean fromStart, StrategyUpdateGenerator generator) {
        this.alias = alias;
        this.fromStart = fromStart;
        this.generator = generator;
    }
}
