/*
 * Turns mouse and keyboard events on the chart into drawing actions: choosing a tool from a
 * context menu, creating a figure by press, drag and release, reshaping an existing figure by its
 * anchors, typing text, and removing drawings. At most one ShapeEditor is open at a time. Its
 * current preview shapes are kept in builtDrawings and swapped into the shared DrawingRegistry on
 * every refreshDrawings call, so the chart renders the live preview. finishBuilder ends that cycle
 * and expects exactly one built shape to remain. setModeButton must be called before any mode
 * change, because setMode and resetMode update that button without a null check.
 */
package velox.bookmap;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import velox.common.Utils;

/**
 * Handles chart mouse/keyboard input for creating, editing, removing, and previewing drawings.
 */
public class DrawingInputHandler implements KeyListener, MouseListener, MouseMotionListener {

    /**
     * Shared store the chart renders from; preview shapes are added to it and removed from it
     * while a figure is being built.
     */
    private final DrawingRegistry drawings;
    private final BookMapChart chart;

    /**
     * NONE means no drawing input is handled, EDIT means clicks select and reshape existing
     * figures, and every other value creates the matching figure type.
     */
    private DrawingMode mode = DrawingMode.NONE;
    /**
     * While false, mouseMoved and mousePressed do nothing, but dragging, releasing and keys still
     * act on an open editor.
     */
    private boolean enabled = false;
    private boolean singleFigureMode = false;
    /**
     * Set by the "Edit this drawing" menu item; finishBuilder then leaves edit mode after that one
     * figure is done.
     */
    private boolean editingExisting = false;
    private JToggleButton modeButton = null;

    /**
     * Figure currently being created or edited, or null; most handlers below branch on it.
     */
    private ShapeEditor builder = null;
    /**
     * Shapes last produced by builder that are currently in drawings, kept so they can be removed
     * before the next rebuild.
     */
    private List<ItemSource> builtDrawings = new ArrayList<>();
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Insertion point in textBuffer, kept within 0..textBuffer.length().
     */
    private int caretPos = 0;

    /**
     * Style applied to the next new figure; replaced by a copy of the last committed or restyled
     * figure's style.
     */
    private DrawingStyle defaultStyle = new DrawingStyle();

    /**
     * Drawing highlighted (flipped) under the mouse; cleared on every move before the next hit
     * test, so at most one is highlighted by hovering.
     */
    private ItemSource hoveredDrawing = null;
    /**
     * Anchor grabbed in EDIT mode; set on a press over an anchor, cleared on release.
     */
    private ShapeEditor.AnchorPoint dragHandle = null;

    public DrawingInputHandler(DrawingRegistry drawings, BookMapChart chart) {
        this.drawings = drawings;
        this.chart = chart;
    }

    public boolean isDrawing() {
        return mode != DrawingMode.NONE;
    }

    /**
     * Plain items are used when the menu is opened on a drawing, so the tool entries there show no
     * selection state.
     */
    private JMenuItem menuItem(String text, boolean selected, boolean plain) {
        return plain ? new JMenuItem(text) : new JRadioButtonMenuItem(text, selected);
    }

    /**
     * Fills menu with the mode choices, the single-figure toggle, and the style and clear actions.
     * A "None" entry appears only without a selected drawing; "Edit this drawing" appears only
     * when both a drawing and the event are given.
     */
    public void buildContextMenu(JComponent menu, ItemSource selected, MouseEvent contextEvent) {
        JMenuItem item;
        boolean onDrawing = selected != null && contextEvent != null;

        if (selected == null) {
            item = new JRadioButtonMenuItem("None", mode == DrawingMode.NONE);
            item.addActionListener(ev -> resetMode());
            menu.add(item);
            menu.add(new JSeparator());
        }

        item = menuItem(onDrawing ? "Enter edit mode" : "Edit", mode == DrawingMode.EDIT, onDrawing);
        item.addActionListener(ev -> {
            // Dropping the selection stops mouseClicked from reopening this menu for that drawing.
            selectedDrawing = null;
            setMode(DrawingMode.EDIT);
        });
        menu.add(item);

        if (onDrawing) {
            item = new JMenuItem("Edit this drawing");
            item.addActionListener(ev -> {
                selectedDrawing = null;
                assert builder == null;
                setMode(DrawingMode.EDIT);
                // Set after setMode, because setMode commits any open editor first and that commit
                // would otherwise see the flag and leave edit mode at once.
                editingExisting = true;
                startEditing(selected, toChartPoint(contextEvent));
            });
            menu.add(item);
        }

        menu.add(new JSeparator());

        item = menuItem("Line", mode == DrawingMode.LINE, onDrawing);
        item.addActionListener(ev -> setMode(DrawingMode.LINE));
        menu.add(item);

        item = menuItem("Ray (extended line)", mode == DrawingMode.RAY, onDrawing);
        item.addActionListener(ev -> setMode(DrawingMode.RAY));
        menu.add(item);

        item = menuItem("Vertical line", mode == DrawingMode.VLINE, onDrawing);
        item.addActionListener(ev -> setMode(DrawingMode.VLINE));
        menu.add(item);

        item = menuItem("Horizontal line", mode == DrawingMode.HLINE, onDrawing);
        item.addActionListener(ev -> setMode(DrawingMode.HLINE));
        menu.add(item);

        item = menuItem("Rectangle", mode == DrawingMode.RECTANGLE, onDrawing);
        item.addActionListener(ev -> setMode(DrawingMode.RECTANGLE));
        menu.add(item);

        item = menuItem("Ellipse", mode == DrawingMode.ELLIPSE, onDrawing);
        item.addActionListener(ev -> setMode(DrawingMode.ELLIPSE));
        menu.add(item);

        item = menuItem("Text", mode == DrawingMode.TEXT, onDrawing);
        item.addActionListener(ev -> setMode(DrawingMode.TEXT));
        menu.add(item);

        menu.add(new JSeparator());
        JCheckBoxMenuItem singleFigureItem = new JCheckBoxMenuItem("Single figure mode", singleFigureMode);
        singleFigureItem.setToolTipText("When set drawing mode will be exited after one figure is drawn");
        singleFigureItem.addActionListener(ev -> singleFigureMode = singleFigureItem.isSelected());
        menu.add(singleFigureItem);

        menu.add(new JSeparator());
        item = new JMenuItem("Change drawing style");
        item.setToolTipText("Changes drawing style used for the next figure. You can change style of already drawn" +
                " figure via right-click menu in \"Edit\" mode.");
        item.addActionListener(ev -> {
            // A throwaway band figure carries defaultStyle into the modal StyleDialog; once the
            // dialog closes, the figure's style is read back as the new default.
            RectangleBase figure = new BandShape(new TimePoint(0L, 0.0),
                    new TimePoint(0L, 1.0), defaultStyle);
            StyleDialog dlg = new StyleDialog(figure, (JFrame) SwingUtilities.getWindowAncestor(chart.getPanel()));
            dlg.setVisible(true);
            defaultStyle = figure.getSource();
        });
        menu.add(item);

        menu.add(new JSeparator());
        item = new JMenuItem("Clear drawings");
        item.setToolTipText("Remove all drawings from the chart of this instrument");
        item.addActionListener(ev -> {
            // Only an explicit YES clears; any other answer keeps the drawings.
            if (velox.common.DialogChoice.YES == Utils.showOptionDialog(chart.getPanel(),
                    "Clear drawing", "Do you want to remove all drawing from this instrument?",
                    2, 0,
                    new velox.common.DialogChoice[]{velox.common.DialogChoice.YES, velox.common.DialogChoice.NO},
                    velox.common.DialogChoice.NO)) {
                clearDrawings();
            }
        });
        menu.add(item);
    }

    /**
     * Wraps the drawing in an editor, seeds the text buffer for text annotations with the caret at
     * its end, and passes the editor the chart grid. The original then leaves the registry and
     * refreshDrawings adds the editor's shapes in its place, so the figure is not shown twice.
     */
    private void startEditing(ItemSource selected, TimePoint point) {
        builder = new ShapeEditor(selected, point);
        if (selected instanceof TextAnnotation) {
            textBuffer = new StringBuffer(((TextAnnotation) selected).getText());
            caretPos = textBuffer.length();
        }
        updateBuilderContext();
        drawings.remove(selected);
        refreshDrawings();
    }

    /**
     * resetMode commits any open figure first; clear then removes everything, including that
     * figure.
     */
    private void clearDrawings() {
        resetMode();
        drawings.clear();
    }

    /**
     * The commit runs before the assignment because finishBuilder may call resetMode when an
     * existing figure was being edited; the new mode set afterwards then wins.
     */
    private void setMode(DrawingMode mode) {
        commitBuilder();
        this.mode = mode;
        modeButton.setSelected(true);
    }

    /**
     * Mode is NONE before the commit, so a resetMode called again inside finishBuilder leaves the
     * same state.
     */
    private void resetMode() {
        this.mode = DrawingMode.NONE;
        this.modeButton.setSelected(false);
        commitBuilder();
    }

    private void commitBuilder() {
        if (builder != null) {
            finishBuilder(true);
        }
    }

    public void setModeButton(JToggleButton modeButton) {
        this.modeButton = modeButton;
    }

    @Override
    public void mouseDragged(MouseEvent ev) {
        // In EDIT mode dragging moves only the grabbed anchor; in creation modes it moves the
        // figure's end point away from the pressed start point.
        if (mode == DrawingMode.EDIT) {
            if (builder != null && dragHandle != null) {
                final TimePoint mp = toChartPoint(ev);
                builder.moveAnchor(dragHandle, mp);
                refreshDrawings();
            }
        } else if (builder != null) {
            final TimePoint mp = toChartPoint(ev);
            builder.setEndPoint(mp);
            refreshDrawings();
        }
    }

    /**
     * Hand cursor by default; an IdentifiedItem with a non-null index supplies that index as the
     * cursor type instead.
     */
    private Integer getHoverCursor() {
        Integer c = Cursor.HAND_CURSOR;
        if (hoveredDrawing instanceof IdentifiedItem && ((IdentifiedItem) hoveredDrawing).getIndex() != null) {
            c = ((IdentifiedItem) hoveredDrawing).getIndex();
        }
        return c;
    }

    /**
     * Drawing picked from outside via setSelectedDrawing; mouseClicked opens the context menu for
     * it on a right click.
     */
    private ItemSource selectedDrawing;

    /**
     * Returns the first registered drawing under the mouse only while mode is NONE; in any other
     * mode it returns null.
     */
    public ItemSource findDrawingAt(MouseEvent ev) {
        if (mode == DrawingMode.NONE) {
            Optional<ItemSource> fi = findDrawingsAt(ev, false);
            if (fi.isPresent()) return fi.get();
        }
        return null;
    }

    @Override
    public void mouseMoved(MouseEvent ev) {
        if (!enabled) return;
        Integer cursor = null;
        boolean loading = false;
        // Un-highlights the previous target before searching again.
        if (hoveredDrawing != null) {
            hoveredDrawing.setFlipped(false);
            hoveredDrawing = null;
        }
        if ((enabled && mode == DrawingMode.EDIT) || hoveredDrawing != null) {
            // With an editor open, only its anchors are hit-tested; otherwise every registered
            // drawing.
            Optional<ItemSource> fi = findDrawingsAt(ev, builder != null);
            if (fi.isPresent()) {
                hoveredDrawing = fi.get();
                hoveredDrawing.setFlipped(true);
                cursor = getHoverCursor();
                loading = true;
            }
        } else if (enabled && mode != DrawingMode.NONE) {
            cursor = Cursor.CROSSHAIR_CURSOR;
        }
        // A hover or tool cursor chosen above wins; otherwise the chart's own cursor when its time
        // is fixed, else a crosshair.
        if (cursor != null) {
            chart.setCursor(Cursor.getPredefinedCursor(cursor));
        } else if (chart.isTimeFixed()) {
            chart.updateCursor();
        } else {
            chart.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        }
        // Chart drag mode is on only while a drawing is under the mouse.
        setChartBusy(loading);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (selectedDrawing != null && SwingUtilities.isRightMouseButton(e)) {
            JPopupMenu pmenu = new JPopupMenu();
            buildContextMenu(pmenu, selectedDrawing, e);
            pmenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    @Override
    public void mousePressed(MouseEvent ev) {
        if (enabled && mode != DrawingMode.NONE) {
            final TimePoint mp = toChartPoint(ev);
            if (mode == DrawingMode.EDIT) {
                if (SwingUtilities.isLeftMouseButton(ev)) {
                    Optional<ItemSource> fi = findDrawingsAt(ev, builder != null);
                    if (fi.isPresent()) {
                        ItemSource drawing = fi.get();
                        if (builder == null) {
                            startEditing(drawing, mp);
                        } else {
                            // With an editor open, pressing one of its anchors grabs that anchor
                            // for dragging.
                            dragHandle = builder.getAnchorPoint(drawing);
                        }
                    } else {
                        if (builder != null) {
                            // Pressing empty space commits the open figure, then the same press is
                            // handled again with no editor. In EDIT mode this repeat can start
                            // editing another drawing at once; if the commit left edit mode, the
                            // repeat does nothing.
                            finishBuilder(true);
                            mousePressed(ev);
                        }
                    }
                } else if (SwingUtilities.isRightMouseButton(ev)) {
                    Optional<ItemSource> fi = findDrawingsAt(ev, false);
                    if (fi.isPresent()) {
                        ItemSource drawing = fi.get();
                        // No menu appears when the hit is one of the open editor's anchors.
                        if (builder == null || !builder.getAnchors().contains(drawing)) {
                            showDrawingMenu(ev, drawing);
                        }
                    }
                }
            } else {
                // A text figure stays open while typing; the next press commits it instead of
                // starting another figure.
                if (mode == DrawingMode.TEXT && builder != null) {
                    finishBuilder(true);
                    if (singleFigureMode) {
                        resetMode();
                    }
                } else {
                    // Every other press in a creation mode starts a new editor at the pressed
                    // point with the default style and an empty text buffer.
                    builder = new ShapeEditor(mode.getToolType(), mp, defaultStyle);
                    updateBuilderContext();
                    textBuffer = new StringBuffer();
                    caretPos = 0;
                    refreshDrawings();
                    setChartBusy(true);
                }
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
        // In EDIT mode a release ends an anchor drag; in creation modes other than TEXT it commits
        // the figure. Text figures are committed by Enter, Escape or the next press.
        if (mode == DrawingMode.EDIT) {
            if (builder != null && dragHandle != null) {
                dragHandle = null;
                refreshDrawings();
            }
        } else {
            if (builder != null && mode != DrawingMode.TEXT) {
                finishBuilder(true);
                if (singleFigureMode) {
                    resetMode();
                }
            }
        }
        setChartBusy(false);
    }

    @Override
    public void mouseEntered(MouseEvent ev) {
    }

    @Override
    public void mouseExited(MouseEvent ev) {
    }

    /**
     * "Edit" opens the style dialog on the drawing itself and then takes its style as the new
     * default; "Remove" deletes it.
     */
    private void showDrawingMenu(final MouseEvent ev, final ItemSource drawing) {
        final JPopupMenu menu = new JPopupMenu();
        JMenuItem subItem = new JMenuItem("Edit");
        subItem.addActionListener(sev -> {
            final ItemSource selectedDrawing = drawing;
            StyleDialog dlg = new StyleDialog(selectedDrawing,
                    (JFrame) SwingUtilities.getWindowAncestor(chart.getPanel()));
            dlg.setVisible(true);
            // The copy keeps defaultStyle and the drawing from sharing one mutable DrawingStyle.
            defaultStyle = new DrawingStyle(((AbstractBookmapItem) selectedDrawing).getSource());
        });
        menu.add(subItem);
        subItem = new JMenuItem("Remove");
        subItem.addActionListener(rev -> removeDrawing(drawing));
        menu.add(subItem);
        menu.show(chart.getPanel(), ev.getX(), ev.getY());
    }

    /**
     * Without an editor the drawing leaves the registry directly; with one open, the editor's
     * figure is discarded through finishBuilder(false).
     */
    private void removeDrawing(ItemSource selectedDrawing) {
        if (builder == null) {
            drawings.remove(selectedDrawing);
        } else {
            finishBuilder(false);
        }
    }

    private void updateBuilderContext() {
        if (builder == null) return;
        builder.setGrid(chart.getTimePerPixel(), chart.getPricePerPixel(), chart.getStartTime(),
                chart.getPriceForRow(0), chart.getHeatmapWidth(), chart.getHeatmapHeight());
    }

    /**
     * Turns off automatic anchors and rebuilds once, so builtDrawings holds the final shape, then
     * drops the editor. When success is false that shape is also taken out of the registry.
     * Exactly one shape must remain or a RuntimeException is thrown; a copy of its style becomes
     * the default, and the shape is returned even when discarded.
     */
    private ItemSource finishBuilder(final boolean success) {
        builder.disableAutoAnchors();
        refreshDrawings();
        // Cleared before the editingExisting check because resetMode calls commitBuilder, which
        // would otherwise finish this editor again.
        builder = null;
        if (!success) {
            builtDrawings.forEach(drawings::remove);
        }
        if (builtDrawings.size() != 1) {
            throw new RuntimeException("Builder should only return single drawing after it was finalized");
        }
        ItemSource drawing = builtDrawings.get(0);
        defaultStyle = new DrawingStyle(((AbstractBookmapItem) drawing).getSource());
        // Emptied so the next refreshDrawings does not remove the committed shape from the
        // registry.
        builtDrawings.clear();
        if (editingExisting) {
            editingExisting = false;
            resetMode();
        }
        return drawing;
    }

    private void setChartBusy(boolean busy) {
        chart.setDragMode(busy);
    }

    private TimePoint toChartPoint(MouseEvent e) {
        double price = chart.getPriceAtY(e.getY());
        long time = chart.getTimeAtX(e.getX(), false);
        return new TimePoint(time, price);
    }

    /**
     * Returns the first drawing, in registry insertion order or in anchor order, whose hit area at
     * the current pixel scale contains the point. builtOnly requires a non-null builder, and
     * without a chart model nothing is hit.
     */
    private Optional<ItemSource> findDrawingsAt(MouseEvent e, boolean builtOnly) {
        if (chart.getModel() == null) return Optional.empty();
        final long timeScale = chart.getTimePerPixel();
        final double priceScale = chart.getPricePerPixel();
        final TimePoint p = toChartPoint(e);
        return (builtOnly ? builder.getAnchors() : drawings.getDrawingsView()).stream()
                .filter(d -> d.getItemAt(timeScale, priceScale).contains(p)).findFirst();
    }

    @Override
    public void keyPressed(KeyEvent ev) {
    }

    @Override
    public void keyTyped(KeyEvent ev) {
        // Typing edits text only while an editor is open.
        if (builder == null) return;
        char c = ev.getKeyChar();
        switch (c) {
            // Escape and Enter (10) insert nothing here; keyReleased handles them.
            case 27:
                break; // escape
            case 10:
                break;
            // 127 is the delete character and removes the character after the caret: "abc" with
            // caret 1 gives "ac", caret 1.
            case 127:
                if (caretPos < textBuffer.length()) {
                    textBuffer.replace(caretPos, caretPos + 1, "");
                }
                break;
            // Backspace removes the character before the caret: "abc" with caret 1 gives "bc",
            // caret 0.
            case '\b':
                if (caretPos > 0) {
                    textBuffer.replace(caretPos - 1, caretPos, "");
                    caretPos--;
                }
                break;
            case KeyEvent.CHAR_UNDEFINED:
                break;
            default:
                // Any other character is inserted at the caret: "ac" with caret 1 plus 'b' gives
                // "abc", caret 2.
                textBuffer.insert(caretPos, c);
                caretPos++;
        }
        refreshDrawings();
    }

    @Override
    public void keyReleased(KeyEvent ev) {
        // Without an editor, Escape leaves the current mode.
        if (builder == null) {
            if (ev.getKeyChar() == 27) { // escape
                resetMode();
            }
            return;
        }
        // The arrow keys move the caret, clamped to 0..length.
        if (ev.getKeyCode() == KeyEvent.VK_LEFT) {
            caretPos = Math.max(0, caretPos - 1);
            refreshDrawings();
        } else if (ev.getKeyCode() == KeyEvent.VK_RIGHT) {
            caretPos = Math.min(textBuffer.length(), caretPos + 1);
            refreshDrawings();
        } else if (ev.getKeyCode() == KeyEvent.VK_DELETE && (!isTextEntry() || textBuffer.length() == 0)) {
            finishBuilder(false);
        } else {
            // Escape and Enter both commit the figure rather than discard it.
            if (ev.getKeyChar() == 27 || ev.getKeyChar() == 10) { // escape || enter
                finishBuilder(true);
                if (singleFigureMode || editingExisting) {
                    resetMode();
                }
            }
        }
    }

    /**
     * Rebuilds the preview against the chart's current grid; does nothing without an editor.
     */
    public void refreshPreview() {
        if (builder != null) {
            updateBuilderContext();
            refreshDrawings();
        }
    }

    /**
     * Swaps the preview: takes the previous shapes out of the registry, passes the text and caret
     * to the editor, rebuilds, and adds the new shapes. Needs a non-null builder.
     */
    private void refreshDrawings() {
        builtDrawings.forEach(drawings::remove);
        builder.setText(textBuffer.toString(), caretPos);
        builtDrawings = builder.buildShapes();
        builtDrawings.forEach(drawings::add);
    }

    public void cancel() {
        resetMode();
    }

    /**
     * True for a new text figure, or for an existing text figure open in EDIT mode.
     */
    public boolean isTextEntry() {
        return (mode == DrawingMode.TEXT && builder != null) || (mode == DrawingMode.EDIT && builder != null
                && builder.getShapeType() == ShapeEditor.ShapeType.TEXT);
    }

    public boolean isDrawingMode() {
        return (mode != DrawingMode.NONE && mode != DrawingMode.EDIT);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A non-null drawing is highlighted and remembered for the right-click menu; null
     * un-highlights the previous one and restores the chart's cursor.
     */
    public void setSelectedDrawing(ItemSource selectedDrawing) {
        if (selectedDrawing != null) {
            this.selectedDrawing = selectedDrawing;
            this.hoveredDrawing = selectedDrawing;
            selectedDrawing.setFlipped(true);
            chart.setCursor(Cursor.getPredefinedCursor(getHoverCursor()));
        } else {
            if (this.selectedDrawing != null) {
                this.selectedDrawing.setFlipped(false);
                this.selectedDrawing = null;
            }
            chart.updateCursor();
        }
    }
}
