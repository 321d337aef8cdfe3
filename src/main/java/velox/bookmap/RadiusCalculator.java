package velox.bookmap;

/**
 * Radius of a volume dot from the volumes traded at the bid and at the ask.
 */
public interface RadiusCalculator {
    double computeRadius(int bidVolume, int askVolume);
}
