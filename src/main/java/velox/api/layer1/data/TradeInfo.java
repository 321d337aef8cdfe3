package velox.api.layer1.data;

import java.io.Serializable;

/**
 * Details of a trade: whether it was off-exchange, the aggressor side, whether it starts or ends
 * an execution, and the aggressor and passive order ids when known.
 */
public class TradeInfo implements Serializable {
    public final boolean isOtc;
    public final boolean isBidAggressor;
    public final boolean isExecutionStart;
    public final boolean isExecutionEnd;
    public final String aggressorOrderId;
    public final String passiveOrderId;

    public TradeInfo(boolean isOtc, boolean isBidAggressor, boolean isExecutionStart, boolean isExecutionEnd,
            String aggressorOrderId, String passiveOrderId) {
        this.isOtc = isOtc;
        this.isBidAggressor = isBidAggressor;
        this.isExecutionStart = isExecutionStart;
        this.isExecutionEnd = isExecutionEnd;
        this.aggressorOrderId = aggressorOrderId;
        this.passiveOrderId = passiveOrderId;
    }

    @Override
    public String toString() {
        return "[otc=" + isOtc + ", bidAggressor=" + isBidAggressor + ", start=" + isExecutionStart + ", end="
                + isExecutionEnd + ", aggressor=" + aggressorOrderId + ", passive=" + passiveOrderId + "]";
    }
}
