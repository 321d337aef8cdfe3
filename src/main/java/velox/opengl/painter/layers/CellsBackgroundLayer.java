/*
 * Row background layer whose row count is set natively and whose colors arrive as a Color array
 * converted in Java; the default constructor uses bounds 0,0 and 1x1.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.ColoredRows;

/**
 * Background of colored rows
 *
 */
public class CellsBackgroundLayer extends AbstractLayer implements ColoredRows {

	private static native void initFieldId();

	static {
		initFieldId();
	}

	public CellsBackgroundLayer() {
        this(0, 0, 1, 1);
    }

    protected CellsBackgroundLayer(int windowX, int windowY, int windowWidth, int windowHeight) {
        this.construct(windowX, windowY, windowWidth, windowHeight);
    }

    private native void construct(int windowX, int windowY, int windowWidth, int windowHeight);
	
	
	@Override
	public native void setRowsCount(int rowsCount);

	@Override
	public void setColors(Color[] colors) {
		// Element i becomes argb[i] via getRGB, so lengths match; an empty array sends an empty
		// int array, and a null element throws.
		int[] argb = new int[colors.length];
		for(int i = 0; i < colors.length; i++) {
			argb[i] = colors[i].getRGB();
		}
		
		setColors(argb);
	}

	private native void setColors(int[] argb);

}
