package velox.api.layer1.data;

/**
 * Order type: market, limit, stop or stop-limit.
 */
public enum OrderType {
    MKT, LMT, STP, STP_LMT;

    /**
     * The type an order with these prices has; NaN means the price is not set.
     */
    public static OrderType getTypeFromPrices(double stopPrice, double limitPrice) {
        boolean hasStop = !Double.isNaN(stopPrice);
        boolean hasLimit = !Double.isNaN(limitPrice);
        if (hasStop) {
            return hasLimit ? STP_LMT : STP;
        }
        return hasLimit ? LMT : MKT;
    }
}
