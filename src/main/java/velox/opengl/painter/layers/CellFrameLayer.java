/*
 * Creates its native object through construct, with bounds 0,0 and 1x1 by default, and keeps no
 * Java state; setColor only packs the Color into an ARGB int for the private native overload.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.ColoredWidget;

/**
 * Cell layer that draws a colored frame.
 *
 */
public class CellFrameLayer extends CellLayer implements ColoredWidget {

	private static native void initFieldId();

	static {
		initFieldId();
	}
	
	public CellFrameLayer() {
        this(0, 0, 1, 1);
    }
    
    protected CellFrameLayer(int x, int y, int width, int height) {
        this.construct(x, y, width, height);
    }
    
    private native void construct(int x, int y, int width, int height);
    
    private native void setColor(int argb);
	
	@Override
	public void setColor(Color color) {
		setColor(color.getRGB());
	}

}
