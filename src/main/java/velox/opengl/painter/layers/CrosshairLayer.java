/*
 * Keeps no Java state: position and line width go straight to native methods, construction uses
 * bounds 0,0 and 1x1 by default, and setColor packs the Color into an ARGB int with getRGB for the
 * private native overload.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.CrosshairApi;

/**
 * A cross-hair
 *
 */
public class CrosshairLayer extends AbstractLayer implements CrosshairApi {

	
	private static native void initFieldId();
	
	static {
		initFieldId();
	}
	
	public CrosshairLayer() {
		this(0, 0, 1, 1);
	}
	
	protected CrosshairLayer(int windowX, int windowY, int windowWidth, int windowHeight) {
		this.construct(windowX, windowY, windowWidth, windowHeight);
	}
	
	
	private native void construct(int windowX, int windowY, int windowWidth, int windowHeight);
	
	
	@Override
	public native void setCrosshairPosition(int x, int y);
	
	@Override
	public native void setLineWidth(int pixels);

	private native void setColor(int argb);

	@Override
	public void setColor(Color color) {
		setColor(color.getRGB());
	}

}
