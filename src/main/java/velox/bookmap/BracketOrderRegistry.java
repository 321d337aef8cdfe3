/*
 * Collects, separately for each string key, a pending order and its take-profit and stop-loss
 * prices, then turns them into absolute bracket parameters. The expected sequence is setOrder,
 * then setPrice for each side with a non-zero offset until isBracketComplete is true, then
 * buildBracketParameters, which also clears that key. One shared instance comes from getInstance.
 * Only the map lookup is synchronized; an entry's fields are read and written without a lock.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.data.AbsoluteBracketsValuesOrderSendParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;

/**
 * Holds data to do bracket orders
 * for each key separately
 */
public class BracketOrderRegistry {
    private static BracketOrderRegistry instance;

    /**
     * Lazy singleton; the method lock keeps two threads from each creating a registry.
     */
    public static synchronized BracketOrderRegistry getInstance() {
        if (instance == null) {
            instance = new BracketOrderRegistry();
        }
        return instance;
    }

    /**
     * reset puts an entry back to its empty state, with no order and both prices unset.
     */
    static class BracketOrderData {
        // -1 means the price is not set yet
        private double takeProfitPrice;
        private double stopLossPrice;
        public SimpleOrderSendParameters order;

        public BracketOrderData() {
            reset();
        }

        public void reset() {
            this.takeProfitPrice = -1.0;
            this.stopLossPrice = -1.0;
            this.order = null;
        }

        public boolean hasOrder() {
            return this.order != null;
        }
    }

    private Map<String, BracketOrderData> stateByKey = new HashMap<>();
    
    
    /**
     * Every public method goes through here, so even a read for an unknown key inserts an empty
     * entry that stays in the map.
     */
    private BracketOrderData getOrCreateState(String key) {
        synchronized (stateByKey) {
            BracketOrderData data = stateByKey.get(key);
            if (data == null) {
                data = new BracketOrderData();
                stateByKey.put(key, data);
            }
            return data;
        }
    }
    
    public void resetState(String key) {
        getOrCreateState(key).reset();
    }

    public void setOrder(String key, SimpleOrderSendParameters value) {
        getOrCreateState(key).order = value;
    }
    
    public boolean isOrderActive(String key) {
        return getOrCreateState(key).hasOrder();
    }

    public double getTakeProfitPrice(String key) {
        return getOrCreateState(key).takeProfitPrice;
    }
    
    public SimpleOrderSendParameters getOrder(String key) {
        return getOrCreateState(key).order;
    }
    
    /**
     * The first price goes to take-profit while that side is unset and the order has a non-zero
     * take-profit offset; every later call overwrites stop-loss. Example: calls with 101.5 then 99
     * give TP 101.5 and SL 99, but with a zero take-profit offset both land in stop-loss, leaving
     * 99. The order must already be set, since its offset is read.
     */
    public void setPrice(String key, double price) {
        BracketOrderData data = getOrCreateState(key);
        if (data.takeProfitPrice == -1 && data.order.takeProfitOffset != 0) {
            data.takeProfitPrice = price;
        } else {
            data.stopLossPrice = price;
        }
    }

    /**
     * A side whose offset is zero needs no price and counts as present; the order must be set
     * first because both offsets are read.
     */
    public boolean isBracketComplete(String key) {
        BracketOrderData data = getOrCreateState(key);
        boolean    hasOrder = data.hasOrder();
        boolean hasProfitPrice= data.takeProfitPrice != -1;
        boolean hasLoss = data.stopLossPrice != -1;
        if (data.order.takeProfitOffset == 0) {
            hasProfitPrice = true;
        }
        if (data.order.stopLossOffset == 0) {
            hasLoss = true;
        } 
        return hasOrder && hasProfitPrice && hasLoss;
    }
    
    public AbsoluteBracketsValuesOrderSendParameters buildBracketParameters(String key) {
        BracketOrderData data = getOrCreateState(key);
        // With exactly one price set, Math.max picks it over the -1 marker (max(-1, 99) = 99), and
        // it goes to take-profit if that offset is non-zero, otherwise to stop-loss.
        boolean singleSided = (data.takeProfitPrice == -1 && data.stopLossPrice != -1)
                || (data.takeProfitPrice != -1 && data.stopLossPrice == -1);

        double finalTPPrice = -1 ;
        double finalSLPrice = -1;

        if (singleSided) {
            if (data.order.takeProfitOffset != 0) {
                finalTPPrice = Math.max(data.takeProfitPrice, data.stopLossPrice);
            } else if (data.order.stopLossOffset != 0) {
                finalSLPrice = Math.max(data.takeProfitPrice, data.stopLossPrice);
            }
        } else {
            // With both set, the prices are sorted by direction: 101 and 99 give a buy TP 101 and
            // SL 99, and a sell TP 99 and SL 101.
            finalTPPrice =  data.order.isBuy ? Math.max(data.takeProfitPrice, data.stopLossPrice)
                                             : Math.min(data.stopLossPrice, data.takeProfitPrice);
            finalSLPrice =  data.order.isBuy ? Math.min(data.takeProfitPrice, data.stopLossPrice)
                                             : Math.max(data.stopLossPrice, data.takeProfitPrice);

        }
        AbsoluteBracketsValuesOrderSendParameters params = new AbsoluteBracketsValuesOrderSendParameters(data.order, finalTPPrice , finalSLPrice);
        // Clearing after building lets the next bracket for this key start empty.
        data.reset();
        return params;
    }
}
