/*
 * Paints child layers, kept sorted by priority, inside its own rectangle. It clips to that area
 * without its leftmost column, moves the origin by x and -y, runs every child's paint and then
 * every child's paintContent, and undoes both. Added layers must be BaseLayer instances and get
 * the stack's data provider when added; onChange reaches each child.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

public class LayerStack extends BaseLayer implements SubpixelContainerApi {
  private final List<PlacedComponent> layers = new ArrayList<PlacedComponent>();

  public LayerStack() {
    super(0, 0, 1, 1);
  }

  @Override
  public void paint(Dimension dimension, Graphics2D g) {
    int height = dimension.height;
    Shape clip = g.getClip();
    g.clipRect(x + 1, height - y - this.height, width - 1, this.height);
    g.translate(x, -y);

    // All base painting comes first, so any child's content lies over every child's base.
    for (PlacedComponent lf : layers) {
      lf.getComponent().paint(dimension, g);
    }
    for (PlacedComponent lf : layers) {
      lf.getComponent().paintContent(dimension, g);
    }
    g.translate(-x, y);
    g.setClip(clip);
  }

  @Override
  public void addLayer(PositionedLayer layer, int priority) {
    BaseLayer swingLayer = (BaseLayer) layer;
    assert swingLayer != null;
    swingLayer.setDataProvider(dataProvider);
    ChartDrawing.insertLayerSorted(new PlacedComponent(swingLayer, priority), layers);
  }
  @Override
  public void removeAndDisposeLayer(PositionedLayer layer) {
    BaseLayer swingLayer = (BaseLayer) layer;
    assert swingLayer != null;
    ChartDrawing.removeSwingLayer(swingLayer, layers);
  }

  @Override
  public void onChange() {
    for (PlacedComponent lf : layers) {
      lf.getComponent().onChange();
    }
  }

  /**
   * Subpixel offset, background color and bars are ignored.
   */
  @Override
  public void setSubpixelXOffset(float xOffset) {
  }

  @Override
  public void setBackgroundColor(Color color) {
  }

  @Override
  public void addBar(int from, int to, double price, double width) {
  }
}
