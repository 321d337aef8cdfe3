/*
 * Base of the natively backed layers: Java keeps only the thisPtr handle and declares every
 * positioning, size, visibility and alignment accessor as native. initFieldId runs once at class
 * initialization, ahead of any subclass's static block, because superclasses initialize first. The
 * empty constructor leaves thisPtr at 0, so concrete subclasses such as CanvasLayer create their
 * native object through a private native construct call.
 */
package velox.opengl.painter.layers;

import velox.bookmap.PositionedLayer;
import velox.opengl.painter.data.Alignment;

/**
 * Base class of the natively implemented layers.
 *
 */
public abstract class AbstractLayer implements PositionedLayer {
	
	protected long thisPtr = 0L; // pointer to the native layer object
	
	private native static void initFieldId();
	
	static {
		initFieldId();
	}
	
	
	protected AbstractLayer() {
	}
	
	
	@Override
	public native void resize(int width, int height);
	
	
	@Override
	public native void move(int x, int y);
	
	@Override
	public native void setVisible(boolean visible);
	
	@Override
	public native boolean isVisible();
	
	
	@Override
	public native void setContentAlignment(Alignment alignment);
	
	
	@Override
	public native void moveContent(int percent);
	
	@Override
	public native int getHeight();
	
	
	@Override
	public native int getWidth();
	
	
	@Override
	public native int getX();
	
	
	@Override
	public native int getY();
	
	@Override
    public native void setContentVerticalAlignment(Alignment alignment);
    
    
    
}
