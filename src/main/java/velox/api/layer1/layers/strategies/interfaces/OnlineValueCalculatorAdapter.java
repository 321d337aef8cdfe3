/*
 * Every method has an empty default body, and they fall into three groups: chart parameters
 * (interval width and count, left time, real-time start), market data for an alias (depth, trades,
 * market mode, order-by-order send, replace and cancel), and account events (orders, executions,
 * status, balance), plus free-form user messages.
 */
package velox.api.layer1.layers.strategies.interfaces;

import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;

/**
 * Receives the live events of an indicator's instrument; a calculator overrides what it needs and
 * ignores the rest.
 */
public interface OnlineValueCalculatorAdapter {

    default void onIntervalWidth(long intervalWidth) {
    }

    default void onIntervalsNumber(int intervalsNumber) {
    }

    default void onLeftTimeChanged(long leftTime) {
    }

    default void onRealTimeDataStart() {
    }

    default void onDepth(String alias, boolean isBid, int price, int size) {
    }

    default void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
    }

    default void onMarketMode(String alias, MarketMode marketMode) {
    }

    default void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
    }

    /**
     * Replace carries no side, so an implementation that keeps per-order state must remember isBid
     * from the onMboSend with the same orderId.
     */
    default void onMboReplace(String alias, String orderId, int price, int size) {
    }

    default void onMboCancel(String alias, String orderId) {
    }

    default void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
    }

    default void onOrderExecuted(ExecutionInfo executionInfo) {
    }

    default void onStatus(StatusInfo statusInfo) {
    }

    default void onBalance(BalanceInfo balanceInfo) {
    }

    default void onUserMessage(Object data) {
    }
}
