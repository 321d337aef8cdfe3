/*
 * Keeps a list of colored line segments, each with an integer tag, and draws them with a 2-pixel
 * stroke. Colors are registered by name through addText; addLine resolves the name at once, using
 * black for unknown names, so a color must be registered before the lines that use it. reset(tag)
 * removes just that tag's segments and reset() removes them all.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LinesLayer extends BaseLayer implements ArbitraryLinesApi {
    
    static final class Segment {
        int x1;
        int y1;
        int x2;
        int y2;
        Color color;
        int tag;

        public Segment(int x1, int y1, int x2, int y2, Color color, int tag) {
            super();
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.color = color;
            this.tag = tag;
        }
        
    }
    
    private final static Color defaultColor = Color.BLACK;
    
    private ArrayList<Segment> lines =
            new ArrayList<>();

    private Map<String, Color> colorsByName = new HashMap<>();


    public LinesLayer() {
        this(0, 0, 1, 1);
    }
    
    public LinesLayer(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    @Override
    public void reset(int tag) {
        // Copies the remaining segments into a new list, keeping their order.
        ArrayList<Segment> newLines = new ArrayList<>();
        for (Segment l : lines) {
            if (l.tag != tag) {
                newLines.add(l);
            }
        }
        lines = newLines;
    }


    @Override
    public void reset() {
        lines.clear();
    }

    @Override
    public void addLine(int tag, int x1, int y1, int x2, int y2, String color) {
        lines.add(new Segment(x1, y1, x2, y2, colorsByName.getOrDefault(color, defaultColor), tag));
    }

    @Override
    public void addText(String name, Color color) {
        colorsByName.put(name, color);
    }

    @Override
    public void paint(Dimension dim, Graphics2D g) {
        if (!isVisible()) {
            return;
        }
        
        g.setStroke(new BasicStroke(2));
        
        // Segment y counts up from the layer bottom: dim.height 500, y 0 and y1 10 put the point
        // on row 489.
        int baseline = dim.height - y - 1;
        
        for (Segment line : lines) {
            g.setColor(line.color);
            g.drawLine(x + line.x1, baseline - line.y1, x + line.x2, baseline - line.y2);
        }
    }

    @Override
    public void onChange() {
        // NOP
    }

}
