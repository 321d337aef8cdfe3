/*
 * Serializable snapshot of one account's balances: the account name plus one BalanceInCurrency per
 * currency held. The list is stored as passed, not copied, so whoever built it must not change it
 * afterwards.
 */
package velox.api.layer1.data;

import java.io.Serializable;
import java.util.List;

/**
 * Account balances, one entry per currency.
 */
public class BalanceInfo implements Serializable {

    /**
     * Balance in one currency. A null rate marks the base currency.
     */
    public static class BalanceInCurrency implements Serializable {
        public final double balance;
        public final double realizedPnl;
        public final double unrealizedPnl;
        public final double previousDayBalance;
        public final double netLiquidityValue;
        public final String currency;
        /**
         * Boxed so it can be null: null marks the base currency, and any other currency carries
         * its rate to the base here.
         */
        public final Double rateToBase;

        public BalanceInCurrency(double balance, double realizedPnl, double unrealizedPnl,
                double previousDayBalance, double netLiquidityValue, String currency, Double rateToBase) {
            this.balance = balance;
            this.realizedPnl = realizedPnl;
            this.unrealizedPnl = unrealizedPnl;
            this.previousDayBalance = previousDayBalance;
            this.netLiquidityValue = netLiquidityValue;
            this.currency = currency;
            this.rateToBase = rateToBase;
        }
    }

    /**
     * One entry per currency, in the order the caller supplied.
     */
    public final List<BalanceInCurrency> balancesInCurrency;
    public final String accountName;

    public BalanceInfo(List<BalanceInCurrency> balancesInCurrency, String accountName) {
        this.balancesInCurrency = balancesInCurrency;
        this.accountName = accountName;
    }
}
