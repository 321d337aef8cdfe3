/*
 * Wraps one indicator factory in a final field. The factory builds a list of update generators
 * wired to a consumer and a book map, and later refreshes that list for one alias against a depth
 * book.
 */
package velox.bookmap;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class IndicatorFactoryHolder {

    public interface IndicatorFactory {

        List<UpdateGenerator> createIndicators(Consumer<AliasedEvent> eventConsumer, Map<String, DepthBook> bookSupplier);

        void updateIndicators(String alias, List<UpdateGenerator> indicators, DepthBook book);
    }

    public final IndicatorFactory factory;

    public IndicatorFactoryHolder(IndicatorFactory factory) {
        this.factory = factory;
    }
}
