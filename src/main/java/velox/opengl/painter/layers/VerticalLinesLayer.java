/*
 * Native-backed layer of vertical lines: construct takes a start offset, width and vertical
 * offsets, lines are added by type, color id and angle string, and reset has a no-argument and a
 * target-size native overload.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.VerticalLinesApi;

public class VerticalLinesLayer extends AbstractLayer implements VerticalLinesApi {

	private native void construct(int startOffset, int  width, int offsetY, int bottomOffset);

	protected VerticalLinesLayer(int startOffset, int width, int offsetY, int bottomOffset) {
		construct(startOffset, width, offsetY, bottomOffset);
	}
	
	public VerticalLinesLayer() {
		this(0, 0, 1, 1);
	}
	
	@Override
	public native void reset();
	
	@Override
	public native void reset(int targetSize);

	@Override
	public native void addLine(int type, int colorId, String angle);
	
	private native void setColor(String lineId, int value);

	@Override
	public void addText(String lineId, Color color) {
		// The line id and the packed RGB value are passed to the private native setColor; a null
		// color throws NullPointerException first.
		setColor(lineId, color.getRGB());
	}

	private static native void initFieldId();
	
	static {
		initFieldId();
	}
	
}
