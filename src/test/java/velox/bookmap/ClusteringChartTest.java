package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Smart clustering of volume dots: overlapping neighbours merge into one dot at their
 * volume-weighted centre, dots apart stay as they are.
 */
class ClusteringChartTest {

    // Radius grows with the square root of the traded volume.
    private final RadiusCalculator radius = (bid, ask) -> Math.sqrt(bid + ask);

    @Test
    void overlappingDotsMergeAndSeparateDotsStay() {
        ArrayList<RadiusDot> dots = new ArrayList<>(Arrays.asList(
                new RadiusDot(0, 0.0, 3, 1, radius),
                new RadiusDot(1, 0.0, 1, 3, radius),
                new RadiusDot(100, 0.0, 1, 0, radius)));

        DotMerger.mergeDots(dots, DotScorers.createPairScorer(0.0, 0.0), 0.0, radius);

        assertEquals(2, dots.size());
        RadiusDot merged = dots.get(0);
        assertEquals(0.5, merged.getPoint().getX(), 1e-9);
        assertEquals(4, merged.getBidCount());
        assertEquals(4, merged.getAskCount());
        assertEquals(Math.sqrt(8), merged.radius, 1e-9);
        assertEquals(100, dots.get(1).getPoint().getX(), 1e-9);
    }

    @Test
    void touchingDotsMergeOnlyUpToTheThreshold() {
        // radius 1 each, centres 2 apart: they just touch, which scores 0
        ArrayList<RadiusDot> touching = new ArrayList<>(Arrays.asList(
                new RadiusDot(0, 10.0, 1, 0, radius), new RadiusDot(2, 10.0, 0, 1, radius)));
        DotMerger.mergeDots(touching, DotScorers.createPairScorer(0.0, 0.0), 0.0, radius);
        assertEquals(1, touching.size());

        ArrayList<RadiusDot> strict = new ArrayList<>(Arrays.asList(
                new RadiusDot(0, 10.0, 1, 0, radius), new RadiusDot(2, 10.0, 0, 1, radius)));
        DotMerger.mergeDots(strict, DotScorers.createPairScorer(0.0, 0.0), 0.1, radius);
        assertEquals(2, strict.size());
    }
}
