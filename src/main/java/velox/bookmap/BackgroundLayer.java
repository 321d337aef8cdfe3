/*
 * Clears its requested width over the full height to clearColor, then draws the border and labels
 * it inherits; time-line updates set x to the axis offset in pixels.
 */
package velox.bookmap;

import java.awt.Graphics2D;

public class BackgroundLayer extends LabelsLayer implements TimeLineApi {
  private BackgroundLayer(int x, int y, int width, int height,
          boolean addBackground) {
    super(x, y, width, height, addBackground);
  }
  public BackgroundLayer(boolean addBackground) {
    this(0, 0, 1, 1, addBackground);
  }

  @Override
  protected void drawContent(Graphics2D g, boolean forceColorUpdate) {
    if (!visible) {
      return;
    }
    g.setBackground(clearColor);
    g.clearRect(0, 0, requestedWidth, height);
    drawBorderAndLabels(g);
  }

  @Override
  public void update(int timeAxisOffsetPixels) {
    x = timeAxisOffsetPixels;
  }
}
