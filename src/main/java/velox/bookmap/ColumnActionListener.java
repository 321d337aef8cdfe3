package velox.bookmap;

/**
 * Callbacks for mouse events on one chart column. row and axisX come from BookmapGlPanel.rowAt and
 * xAt.
 */
public interface ColumnActionListener {
    /**
     * Triggered on mouse hover
     */
    public void onHover(ColumnType action, int row, SettingsColumn column, int axisX, BookmapGlPanel list);
    
    /**
     * Triggered on left mouse button click
     */
    public void onLeftClick(ColumnType action, int row, SettingsColumn column, int axisX, BookmapGlPanel list);
    
    /**
     * Triggered on right mouse button click
     */
    public void onRightClick(ColumnType action, int row, SettingsColumn column, int axisX, BookmapGlPanel list);
    
    /**
     * Triggered on mouse exit
     */
    public void onHoverExit(ColumnType action, int row, SettingsColumn column, int axisX, BookmapGlPanel list);
}
