/*
 * Fills, in one color, the layer's full width from its top edge down over the pixels of rows 0
 * through rowsCount - 1 as BarGeometry lays them out. With zero rows only the color is set.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

public class RowsFillLayer extends BaseLayer implements TableBackgroundApi {
  private Color color = Color.BLACK;
  private int rowsCount = 0;

  public RowsFillLayer() {
    this(0, 0, 1, 1);
  }

  private RowsFillLayer(int x, int y, int width, int height) {
    super(x, y, width, height);
  }

  @Override
  public void setBackgroundColor(Color bgColor) {
    this.color = bgColor;
  }

  @Override
  public void setRowsCount(int rows) {
    this.rowsCount = rows;
  }

  @Override
  public void onChange() {
  }

  @Override
  public void paint(Dimension dimension, Graphics2D g) {
    if (!visible) {
      return;
    }
    super.paint(dimension, g);

    g.setColor(color);
    if (rowsCount != 0) {
      BarGeometry geo = new BarGeometry(dataProvider, height, rowsCount);
      // Inclusive span: the last row's end minus row 0's pixel, plus one.
      int height = geo.barEnd(rowsCount - 1) - geo.indexToPixel(0.0) + 1;
      g.fillRect(x, dimension.height - y - this.height, width, height);
    }
  }
}
