package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Drawing tools: a shape drawn on the chart through the shape editor, its handles, hit testing and
 * editing it again.
 */
class DrawingChartTest {

    @Test
    void rectangleDrawingIsAddedWithHandlesAndCanBeEditedAgain() {
        ShapeEditor editor = new ShapeEditor(ShapeEditor.ShapeType.RECTANGLE, new TimePoint(1000, 100.0), new DrawingStyle());
        editor.setEndPoint(new TimePoint(2000, 110.0));
        editor.setGrid(10, 0.25, 0, 120.0, 200, 80);

        List<ItemSource> shapes = editor.buildShapes();
        // the rectangle itself, then its nine handles
        assertEquals(10, shapes.size());
        BandShape band = (BandShape) shapes.get(0);
        assertEquals(1000, band.getX());
        assertEquals(1000, band.getWidth());
        assertEquals(10.0, band.getHeight(), 1e-9);

        // Hits near the border only: the margin is (2 / 2 + 3) steps, 40 ns and 1.0 in price.
        TimePriceShape hitArea = band.getItemAt(10, 0.25);
        assertTrue(hitArea.contains(1000, 105.0));
        assertTrue(hitArea.contains(1970, 109.5));
        assertFalse(hitArea.contains(1500, 105.0));
        assertFalse(hitArea.contains(900, 105.0));

        // Dragging the right-bottom handle moves only the end corner.
        ItemSource rightBottom = editor.getAnchors().stream()
                .filter(a -> editor.getAnchorPoint(a) == ShapeEditor.AnchorPoint.RIGHT_BOTTOM).findFirst().get();
        editor.moveAnchor(editor.getAnchorPoint(rightBottom), new TimePoint(3000, 120.0));
        BandShape moved = (BandShape) editor.buildShapes().get(0);
        assertEquals(1000, moved.getX());
        assertEquals(2000, moved.getWidth());
        assertEquals(20.0, moved.getHeight(), 1e-9);

        // A drawn shape opens in the editor again with its type and corners.
        ShapeEditor reopened = new ShapeEditor(moved, new TimePoint(1500, 105.0));
        assertEquals(ShapeEditor.ShapeType.RECTANGLE, reopened.getShapeType());
        BandShape rebuilt = (BandShape) reopened.buildShapes().get(0);
        assertEquals(moved.getX(), rebuilt.getX());
        assertEquals(moved.getWidth(), rebuilt.getWidth());
        assertEquals(moved.getHeight(), rebuilt.getHeight(), 1e-9);
    }

    @Test
    void lineShapesKeepTheirTypeAndHorizontalLineHandleSitsMidScreen() {
        ShapeEditor hline = new ShapeEditor(ShapeEditor.ShapeType.HLINE, new TimePoint(0, 95.0), new DrawingStyle());
        hline.setGrid(10, 0.5, 1000, 100.0, 50, 20);
        List<ItemSource> shapes = hline.buildShapes();
        InfiniteLine line = (InfiniteLine) shapes.get(0);
        assertEquals(95.0, line.getStartY(), 1e-9);
        // one handle, at the middle of the visible times: 1000 + 50 * 10 / 2
        AbstractBookmapItem handle = (AbstractBookmapItem) shapes.get(1);
        assertEquals(1250, ((TrimmedLine) handle).getX() + ((TrimmedLine) handle).getWidth() / 2);
        assertEquals(Integer.valueOf(8), handle.getIndex());
        assertEquals(ShapeEditor.ShapeType.HLINE, new ShapeEditor(line, new TimePoint(1250, 95.0)).getShapeType());

        ShapeEditor ray = new ShapeEditor(ShapeEditor.ShapeType.RAY, new TimePoint(0, 10.0), new DrawingStyle());
        ray.setEndPoint(new TimePoint(100, 20.0));
        RayLine rayLine = (RayLine) ray.buildShapes().get(0);
        assertEquals(ShapeEditor.ShapeType.RAY, new ShapeEditor(rayLine, new TimePoint(0, 10.0)).getShapeType());
        // the ray goes on past its end point but not before its start
        assertTrue(rayLine.getItemAt(1, 0.1).contains(1000, 110.0));
        assertFalse(rayLine.getItemAt(1, 0.1).contains(-1000, -90.0));
    }

    @Test
    void unknownShapeCannotBeEdited() {
        ItemSource foreign = new ItemSource() {
            @Override
            public TimePriceShape getItemAt(long time, double price) {
                return null;
            }

            @Override
            public void setFlipped(boolean flipped) {
            }
        };
        assertThrows(RuntimeException.class, () -> new ShapeEditor(foreign, new TimePoint(0, 0)));
    }
}
