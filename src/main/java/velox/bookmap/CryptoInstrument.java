/*
 * Builds one immutable record from three value holders: the exchange named by provider type, the
 * pair named by symbol, and the proposed pips with size multiplier, each set once by a constructor
 * and read back through final fields or getters.
 */
package velox.bookmap;

import velox.api.layer1.data.ProviderType;

/**
 * A crypto instrument a platform proposes pips and a size multiplier for (sent up in a
 * PendingMessage): the exchange it trades on, its currency pair and the proposed values.
 */
public class CryptoInstrument {

    /**
     * An exchange is identified only by its provider type and holds no other state.
     */
    public static class Exchange {
        public final ProviderType providerType;

        public Exchange(ProviderType providerType) {
            this.providerType = providerType;
        }
    }

    public static class CurrencyPair {
        private final String symbol;

        public CurrencyPair(String symbol) {
            this.symbol = symbol;
        }

        public String getSymbol() {
            return symbol;
        }
    }

    /**
     * Both values are stored as given; nothing rejects zero, negative or NaN values.
     */
    public static class PipsSizeMultiplierInfo {
        public final double pips;
        public final double sizeMultiplier;

        public PipsSizeMultiplierInfo(double pips, double sizeMultiplier) {
            this.pips = pips;
            this.sizeMultiplier = sizeMultiplier;
        }
    }

    private final Exchange exchange;
    private final CurrencyPair currencyPair;
    private final PipsSizeMultiplierInfo pipsSizeMultiplierInfo;

    /**
     * No part is checked for null, so a getter returns null for any part passed as null.
     */
    public CryptoInstrument(Exchange exchange, CurrencyPair currencyPair, PipsSizeMultiplierInfo pipsSizeMultiplierInfo) {
        this.exchange = exchange;
        this.currencyPair = currencyPair;
        this.pipsSizeMultiplierInfo = pipsSizeMultiplierInfo;
    }

    public Exchange getExchange() {
        return exchange;
    }

    public CurrencyPair getCurrencyPair() {
        return currencyPair;
    }

    public PipsSizeMultiplierInfo getPipsSizeMultiplierInfo() {
        return pipsSizeMultiplierInfo;
    }
}
