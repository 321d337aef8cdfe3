/*
 * Relays provider data unchanged, except that trades flagged as over-the-counter are dropped
 * before they reach later listeners.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;

public class OtcTradeFilter extends Layer1ApiRelay {

    public OtcTradeFilter(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        if (!tradeInfo.isOtc) {
            super.onTrade(alias, price, size, tradeInfo);
        }
    }

}
