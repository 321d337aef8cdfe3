package velox.bookmap;

/**
 * Callbacks for mouse events on one chart column. row and axisX come from BookMapPanel.rowAt and
 * xAt.
 */
public interface ColumnActionListener {
    /**
     * Triggered on mouse hover
     */
    public void onHover(ActionType action, int row, ChartColumn column, int axisX, BookMapPanel list);
    
    /**
     * Triggered on left mouse button click
     */
    public void onLeftClick(ActionType action, int row, ChartColumn column, int axisX, BookMapPanel list);
    
    /**
     * Triggered on right mouse button click
     */
    public void onRightClick(ActionType action, int row, ChartColumn column, int axisX, BookMapPanel list);
    
    /**
     * Triggered on mouse exit
     */
    public void onHoverExit(ActionType action, int row, ChartColumn column, int axisX, BookMapPanel list);
}
