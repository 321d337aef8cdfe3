package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Price rows to pixels and back, as the chart's row layers lay out the price axis.
 */
class ScalingChartTest {

    @Test
    void centreAndEndOfEveryRowMapBackToThatRow() {
        // 120 pixels for 10 rows leave 11.1 pixels a row, wide enough for a 1-pixel gap.
        BarGeometry geometry = new BarGeometry(new ToggleFlag(), 120, 10);
        assertEquals(11, geometry.getBarWidthInt());
        assertEquals(36, geometry.indexToPixel(3));
        assertEquals(46, geometry.barEnd(3));
        for (int row = 0; row < 10; row++) {
            assertEquals(row, geometry.pixelToIndex(geometry.indexToCenter(row)), "centre of " + row);
            assertEquals(row, geometry.pixelToIndex(geometry.barEnd(row)), "end of " + row);
        }
    }

    @Test
    void narrowRowsOrSpacingOffLeaveNoGap() {
        // 5 pixels a row is too narrow for a gap, even with spacing on.
        BarGeometry narrow = new BarGeometry(new ToggleFlag(), 100, 20);
        assertEquals(95, narrow.indexToPixel(19));
        assertEquals(99, narrow.barEnd(19));
        assertEquals(19, narrow.pixelToIndex(99));

        ToggleFlag spacingOff = new ToggleFlag();
        spacingOff.setEnabled(false);
        BarGeometry wide = new BarGeometry(spacingOff, 120, 10);
        assertEquals(12, wide.indexToPixel(1));
        assertEquals(23, wide.barEnd(1));
    }
}
