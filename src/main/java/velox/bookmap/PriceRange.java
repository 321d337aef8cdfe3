package velox.bookmap;

/**
 * Latest profit and loss (volume) and position (count) of one statistics side; sum adds two
 * sides.
 */
public class PriceRange {
    public double volume;
    public int count;

    public void update(int position, double pnl) {
        this.count = position;
        this.volume = pnl;
    }

    public static PriceRange sum(PriceRange a, PriceRange b) {
        PriceRange result = new PriceRange();
        result.volume = a.volume + b.volume;
        result.count = a.count + b.count;
        return result;
    }
}
