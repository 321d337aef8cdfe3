/*
 * Reports a Dimension; the controls classes pass it to their toolbar button builders.
 */
package velox.bookmap;

import java.awt.Dimension;

public interface DimensionProvider {

    Dimension getDimension();
}
