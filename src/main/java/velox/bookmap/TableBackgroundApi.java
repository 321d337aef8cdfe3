/*
 * Positioned layer contract that sets only a background colour and a row count.
 */
package velox.bookmap;

import java.awt.Color;

public interface TableBackgroundApi extends PositionedLayer {

	public abstract void setBackgroundColor(Color backgroundColor);

	public abstract void setRowsCount(int rowsNumber);

}
