/*
 * Java side of a table background layer that does its work in native code: construct receives the
 * base row, row count, row height and horizontal offset, setBackgroundColor packs a Color into an
 * int for setColor, and the static block runs initFieldId once when the class initializes.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.TableBackgroundApi;

public class TableBackgroundLayer extends AbstractLayer implements TableBackgroundApi {
	private native void construct(int baseRow, int rowsCount, int rowHeight, int horizontalOffset);

	protected TableBackgroundLayer(int baseRow, int rowsCount, int rowHeight, int horizontalOffset) {
		construct(baseRow, rowsCount, rowHeight, horizontalOffset);
	}
	
	public TableBackgroundLayer() {
		this(0, 0, 1, 1);
	}
	
	private native void setColor(int rgb);
	
	@Override
	public void setBackgroundColor(Color color) {
		// A null color throws NullPointerException here, before native code is reached.
		setColor(color.getRGB());
	}

	@Override
	public native void setRowsCount(int rowsCount);

	private static native void initFieldId();
	
	static {
		initFieldId();
	}
	
}
