/*
 * Positioned layer that takes background colors, a line width and parallel per-column arrays of
 * book data.
 */
package velox.bookmap;

import java.awt.Color;

public interface DataLayer extends PositionedLayer {
  void setColors(Color initialBackground, Color topBackground);
  void setLineWidth(int width);
  void setData(int precision, int rows[][], int tops[][], boolean isHistory[], int timeFrom[], boolean topsOnly[], int count[], int ack[], int ver[]);
}
