/*
 * Supplies the drawing input handler, and through DimensionProvider the size used for its toolbar
 * button.
 */
package velox.bookmap;

public interface DrawingToolsHost extends DimensionProvider {

    DrawingInputHandler getDrawingTools();
}
