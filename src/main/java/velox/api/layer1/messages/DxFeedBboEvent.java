package velox.api.layer1.messages;

import java.io.Serializable;

import velox.api.layer1.data.ProviderType;

/**
 * A best bid or best ask price from the feed of providerType, carried serialized in a
 * "DXFEED_BBO_EVENT.1" event.
 */
public class DxFeedBboEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String alias;
    public final ProviderType providerType;
    public final boolean isBid;
    public final int price;

    public DxFeedBboEvent(String alias, ProviderType providerType, boolean isBid, int price) {
        this.alias = alias;
        this.providerType = providerType;
        this.isBid = isBid;
        this.price = price;
    }
}
