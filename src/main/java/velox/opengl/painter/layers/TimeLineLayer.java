/*
 * Native-backed time line layer: construct receives x, step, vertical offsets and the
 * threePhaseMode flag, the public constructor fixes the others at 0, 0, 1, 1, and update takes a
 * scroll offset.
 */
package velox.opengl.painter.layers;

import velox.bookmap.TimeLineApi;

public class TimeLineLayer extends AbstractPricesLayer implements TimeLineApi {

	private native void construct(int x, int xStep, int offsetY, int bottomOffset, boolean threePhaseMode);

	protected TimeLineLayer(int x, int xStep, int offsetY, int bottomOffset, boolean threePhaseMode) {
		construct(x, xStep, offsetY, bottomOffset, threePhaseMode);
	}
	
	public TimeLineLayer(boolean threePhaseMode) {
		this(0, 0, 1, 1, threePhaseMode);
	}
	
	@Override
	public native void update(int scrollOffset);
	
	private static native void initFieldId();
	
	static {
		initFieldId();
	}
	
}
