/*
 * Positioned layer contract that takes a shape count, then a set of item sources bounded by
 * minimum and maximum points and a time range.
 */
package velox.bookmap;

import java.util.Set;

public interface ShapesApi extends PositionedLayer {

	public abstract void setShapesCount(int n);

	public abstract void addShapes(Set<ItemSource> sourceItems, double minPoint, double maxPoint, long tFrom, long tTo);

}
