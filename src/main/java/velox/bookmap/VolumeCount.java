package velox.bookmap;

/**
 * Latest position (count) and profit and loss (volume) of one source of position updates; a
 * value an update does not carry keeps the one before. volume is NaN until a profit is known.
 */
public class VolumeCount {
    public int count;
    public double volume = Double.NaN;

    public void update(Integer position, Double pnl) {
        if (position != null) {
            count = position;
        }
        if (pnl != null) {
            volume = pnl;
        }
    }

    /**
     * Position and profit of both together; the profit is NaN while either one's is unknown.
     */
    public static VolumeCount sum(VolumeCount a, VolumeCount b) {
        VolumeCount result = new VolumeCount();
        result.count = a.count + b.count;
        result.volume = a.volume + b.volume;
        return result;
    }
}
