/*
 * Receives order state, fills, position status and balances; a provider registers it through
 * addListener(Layer1ApiTradingListener), and Layer1ApiAdapter gives all four callbacks empty
 * bodies.
 */
package velox.api.layer1;

import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;

/**
 * Orders, executions, positions and balances.
 */
public interface Layer1ApiTradingListener {

    void onOrderUpdated(OrderInfoUpdate orderInfoUpdate);

    void onOrderExecuted(ExecutionInfo executionInfo);

    void onStatus(StatusInfo statusInfo);

    void onBalance(BalanceInfo balanceInfo);
}
