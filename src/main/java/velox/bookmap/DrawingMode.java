/*
 * Lists the input handler's tool modes and maps each creation mode to the ShapeEditor shape type
 * it builds; NONE and EDIT build nothing and throw IllegalStateException if asked.
 */
package velox.bookmap;

enum DrawingMode {
    NONE {
        @Override
        public ShapeEditor.ShapeType getToolType() {
            throw new IllegalStateException();
        }
    }, EDIT {
        @Override
        public ShapeEditor.ShapeType getToolType() {
            throw new IllegalStateException();
        }
    }, LINE {
        @Override
        public ShapeEditor.ShapeType getToolType() {
            return ShapeEditor.ShapeType.LINE;
        }
    }, VLINE {
        @Override
        public ShapeEditor.ShapeType getToolType() {
            return ShapeEditor.ShapeType.VLINE;
        }
    }, HLINE {
        @Override
        public ShapeEditor.ShapeType getToolType() {
            return ShapeEditor.ShapeType.HLINE;
        }
    }, RAY {
        @Override
        public ShapeEditor.ShapeType getToolType() {
            return ShapeEditor.ShapeType.RAY;
        }
    }, RECTANGLE {
        @Override
        public ShapeEditor.ShapeType getToolType() {
            return ShapeEditor.ShapeType.RECTANGLE;
        }
    }, ELLIPSE {
        @Override
        public ShapeEditor.ShapeType getToolType() {
            return ShapeEditor.ShapeType.ELLIPSE;
        }
    }, TEXT {
        @Override
        public ShapeEditor.ShapeType getToolType() {
            return ShapeEditor.ShapeType.TEXT;
        }
    };

    /**
     * DrawingInputHandler.mousePressed calls this only when the mode is neither NONE nor EDIT.
     */
    public abstract ShapeEditor.ShapeType getToolType();
}
