/*
 * Adds native setPosition and setMinHeight to AbstractLayer; class initialization runs
 * AbstractLayer's initFieldId before this class's own.
 */
package velox.opengl.painter.layers;

import velox.bookmap.PositionedWidget;

/**
 * Abstract layer bound to a cell position.
 *
 */
public abstract class CellLayer extends AbstractLayer implements PositionedWidget {
	
	private static native void initFieldId();
	
	static {
		initFieldId();
	}
	
	@Override
	public native void setPosition(int x, int y);
	
	@Override
	public native void setMinHeight(int minHeight);
	
}
