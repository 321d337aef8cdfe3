/*
 * Describes one subscribed instrument by four strings, all null until set, and bases equality and
 * hashing on all four so subscriptions work as set members or map keys.
 */
package velox.config.beans;

import java.util.Objects;

/**
 * One instrument of a workspace: the alias its tab goes by and the symbol, exchange and type it
 * was subscribed with. Two subscriptions are equal when all four match.
 */
public class Subscription {

    private String alias;
    private String symbol;
    private String exchange;
    private String type;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof Subscription)) {
            return false;
        }
        Subscription other = (Subscription) o;
        // Objects.equals counts two nulls as equal, so two subscriptions with no fields set are
        // equal.
        return Objects.equals(alias, other.alias) && Objects.equals(symbol, other.symbol)
                && Objects.equals(exchange, other.exchange) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields equals compares, so equal subscriptions get equal hash
        // codes.
        return Objects.hash(alias, symbol, exchange, type);
    }

    @Override
    public String toString() {
        return "Subscription [alias=" + alias + ", symbol=" + symbol + ", exchange=" + exchange + ", type=" + type + "]";
    }
}
