/*
 * Groups the parameters of a brightness curve: an interpolation name, a table of level values, and
 * minimum and maximum node counts.
 */
package velox.config.beans;

import velox.bookmap.InterpolatorType;

public class BrightnessCurveSettings {
    /**
     * The array is stored as passed, not copied, so a caller's later changes to its contents show
     * through despite final.
     */
    public final double[][] levels;
    public final String interpolationName;
    public final int minNodes;
    public final int maxNodes;

    public BrightnessCurveSettings(String interpolationName, double[][] levels, int minNodes, int maxNodes) {
        this.levels = levels;
        this.interpolationName = interpolationName;
        this.minNodes = minNodes;
        this.maxNodes = maxNodes;
    }

    public BrightnessCurveSettings(InterpolatorType interpolatorType, double[][] levels, int minNodes, int maxNodes) {
        // Stores the enum constant's name().
        this(interpolatorType.name(), levels, minNodes, maxNodes);
    }
}
