/*
 * Holds a window's width and height in pixels; a new Size is 0 by 0 until loadDefaultSettings sets
 * 1200 by 800.
 */
package velox.config.beans;

import java.awt.Dimension;

/**
 * Window width and height in pixels, stored with the window's location.
 */
public class Size {

    private int width;
    private int height;

    public Size() {
    }

    public Size(Dimension dimension) {
        width = dimension.width;
        height = dimension.height;
    }

    public Size(Size source) {
        width = source.width;
        height = source.height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns itself so creation and defaults chain, as in new Size().loadDefaultSettings().
     */
    public Size loadDefaultSettings() {
        width = 1200;
        height = 800;
        return this;
    }
}
