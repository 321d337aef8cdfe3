package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vertical marker lines, kept sorted by ascending x position. Each line is coloured by its text.
 */
public class LinesPainter extends BaseLayer implements VerticalLinesApi {
    static class LineEntry {
        /**
         * Not final, because moveContent shifts it in place.
         */
        int position;
        final String text;
        final int lineId;

        public LineEntry(int position, String text, int lineId) {
            this.position = position;
            this.text = text;
            this.lineId = lineId;
        }
        
    }
    
    final private static Color DEFAULT_COLOR = Color.BLACK;
	private Map<String, Color> colorsByText = new HashMap<>();
    private List<LineEntry> lines = new ArrayList<LineEntry>();
    
    public LinesPainter() {
        this(0,0,1,1);
    }

    private LinesPainter(int left, int bottom, int width, int height) {
        super(left, bottom, width, height);
    }
    
    /**
     * Clears all lines from this layer
     */
    @Override
    public void reset() {
        lines.clear();
    }

    /**
     * Removes the lines with the given id from this layer
     * @param lineId id to clear
     */
    @Override
    public void reset(int lineId) {
        // A filtered copy replaces the list instead of removing entries in place.
        List<LineEntry> newLines = new ArrayList<LineEntry>();
        for (LineEntry e : lines) {
            if (e.lineId != lineId) {
                newLines.add(e);
            }
        }
        lines = newLines;
    }

    /**
     * Add line with provided id, position, marker
     * @param lineId id of the line
     * @param position position (in pixel) to draw the line
     * @param text text of the marker (colored according to the <code>colorsByText</code> map)
     */
    @Override
    public void addLine(int lineId, int position, String text) {
        // Only exact duplicates (same id, position and text) are ignored. The same position with
        // another id or text is kept.
        for (int i = 0; i < lines.size(); ++i) {
            if (lines.get(i).lineId == lineId && lines.get(i).position == position && lines.get(i).text.equals(text)) {
                // no duplications
                return;
            }
        }

        boolean added = false;
        // Inserts before the first larger position, so lines with equal positions keep their
        // insertion order.
        for (int i = 0; i < lines.size(); ++i) {
            if (position < lines.get(i).position) {
                lines.add(i, new LineEntry(position, text, lineId));
                added = true;
                break;
            }
        }
        if (!added) {
            lines.add(lines.size(), new LineEntry(position, text, lineId));
        }
    }

    /**
     * Fills the map of colors for the text - one text can have only one color
     * @param text text of the line marker
     * @param color color to draw the line with
     */
	@Override
	public void addText(String text, Color color) {
		colorsByText.put(text, color);
	}
    
    @Override
    public void onChange() {
    }
    
    @Override
    public void moveContent(int dif) {
        super.moveContent(dif);
        if (dif != 0) {
            // Iterates backwards so removals do not skip entries. A positive dif moves lines left,
            // and a line pushed below 0 is dropped for good.
            for (int i = lines.size() - 1; i >= 0; --i) {
                LineEntry e = lines.get(i);
                e.position -= dif;
                if (e.position < 0) {
                    lines.remove(i);
                }
            }
        }
    }
    
    @Override
    public void paint(Dimension parent, Graphics2D g) {
        super.paint(parent, g);
		if (!visible) {
			return;
        }
		if (lines.isEmpty()) {	
			return;
		}
		int realBottomInPixel = parent.height - this.y - 1;
        for (int i = 0; i < lines.size(); ++i) {
            int left = lines.get(i).position;
            
			final String text = lines.get(i).text;
			// Texts without a registered colour are drawn black.
			g.setColor(colorsByText.getOrDefault(text, DEFAULT_COLOR));
			// position is used as an absolute x and is not offset by the layer's left. The line
			// spans the layer height up from its bottom.
			g.drawLine(left, realBottomInPixel - height, left, realBottomInPixel);
		}
	}

}
