/*
 * Holds other PositionedLayer objects in a native container. Layers are added with a layer count,
 * removed with disposal, and shifted by a float sub-pixel x offset. Java only converts the
 * background color and forwards addBar under another name.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.PositionedLayer;
import velox.bookmap.SubpixelContainerApi;

public class SubpixelContainerLayer extends AbstractLayer implements SubpixelContainerApi {

	private native void construct(int x, int y, int width, int height);

	protected SubpixelContainerLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	public SubpixelContainerLayer() {
		this(0, 0, 1, 1);
	}

	@Override
	public native void addLayer(PositionedLayer layer, int numberOfLayers);
	@Override
	public native void removeAndDisposeLayer(PositionedLayer layer);
	@Override
	public native void setSubpixelXOffset(float subpixelXOffset);

	private native void setBackgroundColor(int backgroundColor);
	@Override
	public void setBackgroundColor(Color backgroundColor) {
		setBackgroundColor(backgroundColor.getRGB());
	}

	private native void setTransformNative(int x, int y, double width, double height);
	@Override
	public void addBar(int subLayerIndex, int number, double centerOfBar, double offsetNewToOld) {
		// Arguments pass through by position: subLayerIndex as x, number as y, centerOfBar as
		// width, offsetNewToOld as height.
		setTransformNative(subLayerIndex, number, centerOfBar, offsetNewToOld);
	}

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
