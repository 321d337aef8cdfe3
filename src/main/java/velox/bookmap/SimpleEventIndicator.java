/*
 * Emits one PriceSizeEvent of size 1 per depth update, keeping price and side but dropping the
 * real size. It holds no state, so its update hooks do nothing.
 */
package velox.bookmap;

import java.util.Map;
import java.util.function.Consumer;

public class SimpleEventIndicator extends UpdateGenerator {

    public SimpleEventIndicator(Consumer<AliasedEvent> eventConsumer, Map<String, DepthBook> bookSupplier) {
        super(eventConsumer, bookSupplier);
    }

    @Override
    public void applyUpdate(String alias, Object update) {

    }

    @Override
    public Object createUpdate(String alias) {
        return null;
    }

    @Override
    public void onDepth(String alias, long time, boolean isBid, int price, int size) {
        eventConsumer.accept(new AliasedEvent(alias, new PriceSizeEvent(time, price, 1, isBid)));
    }

}
