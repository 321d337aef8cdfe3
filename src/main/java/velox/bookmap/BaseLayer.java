/*
 * Holds the placement, size, visibility, alignment and scroll-offset state that chart layers
 * share, with plain setters and getters for the PositionedLayer calls. Its paint runs initPaint
 * once before anything else, then discards whatever offset moveContent piled up since the last
 * paint; DepthLinesLayer and VolumeBarsLayer call it before their own drawing.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.Graphics2D;

import velox.opengl.painter.data.Alignment;

public abstract class BaseLayer implements PositionedLayer {

    /**
     * Scrolling offset relative to buffered content.
     */
    private int contentOffset = 0;

    /**
     * Stays null until setDataProvider; subclasses hand it to BarGeometry to lay out their bars.
     */
    protected ToggleFlag dataProvider;
    
    protected int x = 0;
    protected int y = 0;
    protected int width = 0;
    protected int height = 0;
    protected boolean visible = true;
    protected Alignment contentAlignment = Alignment.left;
    protected Alignment contentVerticalAlignment = Alignment.center;
    /**
     * Turned on by initPaint, which is how paint knows to call initPaint only the first time.
     */
    protected boolean painted = false;

    /**
     * Clears the whole accumulated offset to zero, whatever amount is passed.
     */
    protected void resetContentOffset(int dx) {
        contentOffset = 0;
    }


    public BaseLayer(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // Called once before the first paint
    protected void initPaint(Graphics2D g) {
        // Overrides must call this, or painted stays false and paint reruns initPaint on every
        // call.
        painted = true;
    }
    

    public void setDataProvider(ToggleFlag dataProvider) {
        this.dataProvider = dataProvider;
    }

    @Override
    public void move(int x, int y) {
        this.x = x;
        this.y = y;
    }


    @Override
    public void resize(int w, int h) {
        width = w;
        height = h;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setContentAlignment(Alignment alignment) {
        contentAlignment = alignment;
    }



    @Override
    public void moveContent(int offset) {
        // Shifts add up until the next paint: moveContent(3) then moveContent(-1) leaves 2, which
        // paint then clears.
        contentOffset += offset;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getX() {
        return x;
    }


    @Override
    public int getY() {
        return y;
    }
    
    public void paint(Dimension dim, Graphics2D g){
        if(!painted){
            initPaint(g);
        }
        if(contentOffset != 0) {
            resetContentOffset(contentOffset);
        }
    }
    
    
    public void paintContent(Dimension dim, Graphics2D g){
        
    }


    public abstract void onChange();


    @Override
    public void setContentVerticalAlignment(Alignment alignment) {
        contentVerticalAlignment = alignment;
    }




}
