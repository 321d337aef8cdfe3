package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.LinesPanelLayer;

public abstract class AbstractPricesLayer extends BufferedLayer implements LinesPanelLayer {

	private static native void initFieldId();
	
	static {
		// Runs after the BufferedLayer and AbstractLayer initializers, since superclasses
		// initialize first.
		initFieldId();
	}
	
	@Override
	public native void update(String[] arg0, boolean arg1);
	
	@Override
	public native void setLineOnlyHeight(int arg0);
	
	private native void setColors(int arg0, int arg1, int arg2, int arg3);
	
	@Override
	public void setColors2(Color highGrid, Color highText, Color lowGrid, Color lowText) {
		// Colors are passed as packed ARGB ints in the order highGrid, highText, lowGrid, lowText.
		// A null Color throws before the native call.
		setColors(highGrid.getRGB(), highText.getRGB(), lowGrid.getRGB(), lowText.getRGB());
	}

	@Override
	public native void setFlip(boolean arg0);

	@Override
	public native int getLastMinWidth();

	@Override
	public native void setLastMinWidth(int arg0);

	@Override
	public native void setFontSize(int arg0);
	
}
