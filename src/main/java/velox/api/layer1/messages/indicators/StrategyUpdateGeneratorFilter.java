package velox.api.layer1.messages.indicators;

import java.util.Set;

/**
 * A generator that is fed only the kinds of events and the instruments it names; null means all.
 */
public interface StrategyUpdateGeneratorFilter extends StrategyUpdateGenerator {

    public enum StrategyUpdateGeneratorEventType {
        INSTRUMENTS, DEPTH_MBP, DEPTH_MBO, TRADES, ORDERS, OTHER
    }

    Set<StrategyUpdateGeneratorEventType> getGeneratorUpdateTypes();

    Set<String> getGeneratorAliases();
}
