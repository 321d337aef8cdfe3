package velox.bookmap;

/**
 * A marked ask price level. Levels are equal when their prices are, so a disabled level
 * replaces or removes the enabled one at the same price in a set.
 */
public class AskLevel {
    public final boolean enabled;
    public final int price;
    public final int size;

    public AskLevel(boolean enabled, int price, int size) {
        this.enabled = enabled;
        this.price = price;
        this.size = size;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AskLevel && ((AskLevel) o).price == price;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(price);
    }
}
