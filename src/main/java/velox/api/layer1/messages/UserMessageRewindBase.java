package velox.api.layer1.messages;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.layers.utils.mbo.OrderBookMbo;

/**
 * A rewind: the order books of each alias at the time rewound to.
 */
public class UserMessageRewindBase {
    public final Map<String, OrderBook> aliasToOrderBooksMap = new HashMap<>();
    public final Map<String, OrderBookMbo> aliasToOrderBooksMboMap = new HashMap<>();
}
