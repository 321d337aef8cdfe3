/*
 * Holds indicator widgets in a flow-layout content panel, kept vertically centered between two
 * glue boxes. A widget is admitted only if the grid that fits the panel's current bounds has room
 * for it. Presses in the top header strip go to the handler set by applyDragCursor, and presses in
 * the enabled side edges go to the one set by setEdgeHandlers; releases and drags reach both. The
 * cursor follows the same header-then-edge priority.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class WidgetsPanel extends JPanel implements EdgeDragHandler {

    private FlowLayout layout;
    private JPanel content = new JPanel();

    private MouseHandler primaryHandler;
    private Cursor primaryCursor;
    /**
     * Zero until applyDragCursor runs, so before then no point counts as header.
     */
    private int headerHeight;

    private MouseHandler secondaryHandler;
    private Cursor secondaryCursor;
    /**
     * Width of the edge strips in pixels; both edges stay off until setEdgeHandlers turns them on.
     */
    private int edgeWidth;
    private boolean leftEdge;
    private boolean rightEdge;


    public WidgetsPanel() {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        layout = new FlowLayout(FlowLayout.CENTER);
        content.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        content.setLayout(layout);

        this.add(Box.createVerticalGlue());
        this.add(content);
        this.add(Box.createVerticalGlue());

        addMouseHandlers();
    }

    public void clearWidgets() {
        content.removeAll();
    }

    public void setBackgroundColor(Color color) {
        this.setBackground(color);
        content.setBackground(color);
    }

    private void addMouseHandlers() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Where header and edge overlap, the header wins.
                if (isInHeader(e) && primaryHandler != null) {
                    primaryHandler.onComponentMousePressed(WidgetsPanel.this, e);
                } else if (isInLeftOrRightEdge(e) && secondaryHandler != null) {
                    secondaryHandler.onComponentMousePressed(WidgetsPanel.this, e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (primaryHandler != null) {
                    // A release is passed to each handler wherever it happens, through that
                    // handler's onMousePressed method.
                    primaryHandler.onMousePressed(e);
                }
                if (secondaryHandler != null) {
                    secondaryHandler.onMousePressed(e);
                }
            }
        });
        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                if (isInHeader(e)) {
                    setCursor(primaryCursor);
                } else if (isInLeftOrRightEdge(e)) {
                    setCursor(secondaryCursor);
                } else {
                    // A null cursor makes the panel use its parent's cursor.
                    setCursor(null);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (primaryHandler != null) {
                    primaryHandler.onComponentMouseDragged(WidgetsPanel.this, e);
                }
                if (secondaryHandler != null) {
                    secondaryHandler.onComponentMouseDragged(WidgetsPanel.this, e);
                }
            }
        });
    }

    public boolean addWidget(IndicatorWidget indicator) {
        // Capacity is checked with the new widget's size; a panel with no size yet has capacity 0
        // and refuses the widget.
        if(canFit(indicator, content.getComponentCount() + 1)) {
            content.add(indicator);
        } else {
            return false;
        }

        // Widget count divided by columns, rounded up. Since canFit passed, at least one column
        // fits, so the divisor is positive. For example a 500-pixel-wide panel, 60-pixel widgets
        // and FlowLayout's default 5-pixel gap give 7 columns, so 3 widgets need 1 row.
        int rows = (content.getComponentCount() - 1) /
                columnsFor(this.getBounds(), layout, indicator.getPreferredSize().width)
                + 1;

        // Each row's height plus a vertical gap above every row and below the last; one 150-pixel
        // row with 5-pixel gaps gives 160.
        int newHeight =
                (rows) * indicator.getPreferredSize().height + (rows + 1) * layout.getVgap();
        content.setPreferredSize(new Dimension(this.getWidth(), newHeight));

        return true;
    }

    private boolean canFit(IndicatorWidget indicator, int targetNum) {
        final int perRow = widgetsPerRow(indicator.getPreferredSize());

        return perRow >= targetNum;
    }

    public int widgetsPerRow(Dimension dimensions) {
        final Rectangle bounds = getBounds();
        // Total capacity, columns times the rows that fit; for example a 200-pixel-high panel with
        // 150-pixel widgets and a 5-pixel gap fits 1 row.
        return columnsFor(bounds, layout, dimensions.width) * (bounds.height / (dimensions.height + layout.getVgap()));
    }

    private int columnsFor(Rectangle bounds, FlowLayout layout, int itemWidth) {
        return bounds.width / (itemWidth + layout.getHgap());
    }

    public void setEdgeHandlers(MouseHandler edgeHandler, Cursor cursor, int edgeWidth,
                                boolean leftEdge, boolean rightEdge) {
        this.secondaryHandler = edgeHandler;
        this.secondaryCursor = cursor;
        this.edgeWidth = edgeWidth;
        this.leftEdge = leftEdge;
        this.rightEdge = rightEdge;
    }

    private boolean isInLeftOrRightEdge(MouseEvent e) {
        // The right strip covers the last edgeWidth pixels, from x = getWidth() - edgeWidth
        // onward.
        return (leftEdge && e.getX() < edgeWidth) || (rightEdge && e.getX() >= getWidth() - edgeWidth);
    }

    @Override
    public void applyDragCursor(MouseHandler handler, Cursor cursor, Edge sides, int headerHeight) {
        this.primaryHandler = handler;
        this.primaryCursor = cursor;
        this.headerHeight = headerHeight;
    }

    private boolean isInHeader(MouseEvent event) {
        return event.getY() < headerHeight;
    }

    public void setCentered(boolean centered) {
        // Left alignment packs each row from the left instead of centering it.
        layout.setAlignment(centered ? FlowLayout.CENTER : FlowLayout.LEFT);
    }
}
