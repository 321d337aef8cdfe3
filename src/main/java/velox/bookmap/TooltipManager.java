/*
 * Drives custom tooltips for registered Swing components through one shared instance. Mouse enter,
 * move, exit and press events update which component is the source and what text it reports. Three
 * one-shot Swing timers decide when the tip appears (100 ms), when fast switching between tips
 * ends (500 ms) and when a showing tip hides itself (5 s). The tip is a transparent,
 * non-focusable, always-on-top window; on every paint its content panel moves the window beside
 * the pointer and then draws a rounded box with an arrow, plus the text lines. Placement and
 * painting share the static corner field, and the last painted box size is stored on the content
 * panel so that placement can test that size against the screen.
 */
package velox.bookmap;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Shows tooltips in a separate always-on-top window placed next to the mouse cursor,
 * hidden on mouse press and after a timeout.
 */
public class TooltipManager extends MouseAdapter implements MouseMotionListener {

    private Timer showTimer, hideTimer, idleTimer;
    private String tipText;
    private Point tipLocation;
    private JComponent source;
    private MouseEvent lastEvent;
    /**
     * Set once a tip has been shown. While it is true, moving onto a new tip shows it at once
     * without the 100 ms delay, until a press, the auto-hide or the 500 ms timer after an exit
     * clears it.
     */
    boolean immediate;
    /**
     * The single popup window, reused for every tip.
     */
    transient TooltipWindow popup = new TooltipWindow();
    /**
     * Holds the popup while this manager listens for mouse presses on it, so that clicking the tip
     * hides it; null otherwise.
     */
    private Window owner;

    enum TooltipCorner {
        TOP_LEFT, TOP_RIGHT, BOT_LEFT, BOT_RIGHT;
    }

    /**
     * Shared by every window. It is set by the first placement or paint, and after that only a
     * placement method changes it, repainting when it does so the shape and text flip to the new
     * side.
     */
    private static TooltipCorner corner = null;

    public enum BoundsKey {
        // client property key for the last painted tooltip bounds
    }

    /**
     * True from showTip until hideTip or cancelTip; it selects the update path in mouseMoved and
     * updateSource.
     */
    private boolean tipShowing = false;

    /**
     * Entry listener: the first mouse move over a registered component goes to updateSource, which
     * swaps it for this manager as the motion listener.
     */
    private MouseMotionListener motionHandler = null;

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static TooltipManager instance = new TooltipManager();

    private TooltipManager() {
        // delay before a tooltip is shown
        showTimer = new Timer(100, new ShowAction());
        showTimer.setRepeats(false);
        // time between successive tooltips
        hideTimer = new Timer(500, new SuppressResetAction());
        hideTimer.setRepeats(false);
        // timeout for auto dismiss
        idleTimer = new Timer(5000, new HideAction());
        idleTimer.setRepeats(false);

        motionHandler = new MouseMoveHandler();
    }
    
    /**
     * Shows the popup with the current tipText, so callers set tipText and source first. The event
     * is read only for TimeSlider sources, and it is null when ShowAction calls in.
     */
    void showTip(MouseEvent e) {
        if (source == null || !source.isShowing()) {
            return;
        }
        // only show while a window has focus, if the tooltip mode asks for it
        if ("activeApplication".equals(UIManager.getString("ToolTipManager.enableToolTipMode")) && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() == null) {
            return;
        }
        boolean doShow = true;
        
        if (source instanceof TimeSlider) {
            doShow = ((TimeSlider)source).isLoadedAt(e);
        }

        if (doShow) {
            // Drops any earlier owner listener and stops auto-hide before the new tip starts it
            // again; unlike hideTip, it leaves the popup visible.
            cancelTip();
            // The source's enabled state travels as the darkTheme flag and becomes the enabled
            // argument of paint, which picks the box and text colors.
            popup.setContent(tipText, source.isEnabled());
            popup.setVisible(true);
            Window sourceWindow = SwingUtilities.windowForComponent(source);
            // owner becomes the popup and gets this manager as a mouse listener unless it is the
            // source's own window, so a press on the tip reaches mousePressed.
            owner = popup;
            if (owner != null && owner != sourceWindow) {
                owner.addMouseListener(this);
            } else {
                owner = null;
            }
            idleTimer.start();
            tipShowing = true;
        } if(!doShow) {
            hideTip();
        }
    }

    /**
     * Fully dismisses the tip: it stops listening on the popup, hides it and stops the auto-hide
     * timer.
     */
    void hideTip() {
        if (owner != null) {
            owner.removeMouseListener(this);
            owner = null;
        }
        popup.setVisible(false);
        tipShowing = false;
        idleTimer.stop();
    }

    /**
     * Like hideTip but leaves the popup visible; used just before a new tip replaces the old one.
     */
    void cancelTip() {
        if (owner != null) {
            owner.removeMouseListener(this);
            owner = null;
        }
        tipShowing = false;
        idleTimer.stop();
    }

    /**
     * Calling this twice still leaves one registration of each listener, because each is removed
     * before it is added.
     */
    public void addTipListeners(JComponent c) {
        // avoid multiple registrations
        c.removeMouseListener(this);
        c.addMouseListener(this);
        c.removeMouseMotionListener(motionHandler);
        c.addMouseMotionListener(motionHandler);
    }

    @Override
    public void mouseEntered(MouseEvent ev) {
        updateSource(ev);
    }

    /**
     * Reached from mouseEntered and from the first mouse move, and makes the component under the
     * pointer the source; events from the popup itself are ignored.
     */
    private void updateSource(MouseEvent ev) {
        if (ev.getSource() == owner) {
            // ignore events from the owner window
            return;
        }
        JComponent innerComp = (JComponent) ev.getSource();
        // the entry handler is replaced by this listener below
        innerComp.removeMouseMotionListener(motionHandler);

        // A pending end of fast switching is cancelled because the pointer is over a component
        // again.
        hideTimer.stop();
        Point loc = ev.getPoint();
        // Do nothing if outside bounds
        if (loc.x < 0 || loc.x >= innerComp.getWidth() || loc.y < 0 || loc.y >= innerComp.getHeight()) {
            return;
        }
        if (source != null) {
            showTimer.stop();
        }
        // always remove and add again to avoid duplicates
        innerComp.removeMouseMotionListener(this);
        innerComp.addMouseMotionListener(this);

        // sameSource is taken before source is replaced, so coming back to the same component with
        // unchanged text and location does not show the tip again.
        boolean sameSource = source == innerComp;
        source = innerComp;

        // Without a showing tip nothing is scheduled here; the next mouseMoved, now delivered to
        // this manager, starts the show timer.
        if (tipShowing) {
            lastEvent = ev;
            if (immediate) {
                String newTipText = innerComp.getToolTipText(ev);
                Point newTipLocation = innerComp.getToolTipLocation(ev);
                // check suppression conditions
                boolean sameLocation = tipLocation != null ? tipLocation.equals(newTipLocation) : newTipLocation == null;
                boolean sameText = tipText == null ? newTipText == null : tipText.equals(newTipText);
                if (!sameSource || !sameText || !sameLocation) {
                    tipText = newTipText;
                    tipLocation = newTipLocation;
                    showTip(ev);
                }
            }
            else {
                showTimer.start();
            }
        }
    }

    @Override
    public void mouseExited(MouseEvent ev) {
        if (source == null) {
            // out of sequence: no mouseEntered was seen, handled as outside below
        }
        // A point inside the source's bounds does not count as leaving. Example: for a 100x20
        // source, an exit at (40,10) is ignored, while one at (100,10) is outside because x must
        // stay below the width.
        boolean outside = false;
        try {
            Point loc = new Point(ev.getPoint());
            outside = loc.x < 0 || loc.x >= source.getWidth() || loc.y < 0 || loc.y >= source.getHeight();
        } catch (NullPointerException npe) {
            // no source set: treat as outside
            outside = true;
        }
        // Leaving clears the source, its motion listener and the text, and hides the tip; the
        // restarted hideTimer gives 500 ms during which immediate stays set, so entering another
        // tip shows it without delay.
        if (outside) {
            showTimer.stop();
            if (source != null) {
                source.removeMouseMotionListener(this);
            }
            source = null;
            tipText = null;
            lastEvent = null;
            hideTip();
            // trigger timer to ensure next tip appears soon
            hideTimer.restart();
        }
    }

    @Override
    public void mousePressed(MouseEvent ev) {
        // A press on a registered component or on the popup hides the tip and cancels any pending
        // show.
        hideTip();
        showTimer.stop();
        // turn off immediate trigger
        immediate = false;
        // a regular release and move should restart the tip trigger
        source = null;
        lastEvent = null;
    }

    @Override
    public void mouseDragged(MouseEvent ev) {
        // dragging does not affect the tip
    }

    @Override
    public void mouseMoved(MouseEvent ev) {
        // The popup is repositioned on every move, even while hidden, so it follows the pointer. A
        // showing tip is then updated. With immediate set, a tip shows at once if the component
        // reports text. Otherwise the 100 ms show timer restarts on each move, so the tip appears
        // only after the pointer rests.
        positionTip(popup, popup.contentPanel);
        if (tipShowing) {
            updateTip(ev);
        }
        else if (immediate) {
            JComponent inner = ((JComponent)ev.getSource());
            tipText = inner.getToolTipText(ev);
            if (tipText != null) {
                tipLocation = inner.getToolTipLocation(ev);
                lastEvent = ev;
                source = inner;

                hideTimer.stop();
                showTip(ev);
            }
        }
        else {
            source = (JComponent)ev.getSource();
            lastEvent = ev;
            // make sure it doesn't pass-through quickly
            tipText = null;
            showTimer.restart();
        }
    }

    /**
     * Called only while a tip is showing; compares what the component reports at the new point
     * with the current tip.
     */
    private void updateTip(MouseEvent ev) {
        JComponent inner = ((JComponent)ev.getSource());
        String newTipText = inner.getToolTipText(ev);
        Point newTipLocation = inner.getToolTipLocation(ev);
        // Both null means the pointer is over no tip area: all state resets and hideTimer starts
        // the 500 ms fast-switch window.
        if (newTipText == null && newTipLocation == null) {
            // no tip here: reset and hide
            tipText = null;
            tipLocation = null;
            lastEvent = null;
            source = null;
            hideTip();
            showTimer.stop();
            hideTimer.restart();
        }
        else {
            lastEvent = ev;
            // A new value counts as unchanged if it is null or equals the old one. Example: text
            // "Price" with location null, after "Price" at (5,5), is unchanged, so only the
            // auto-hide timer restarts.
            if (((newTipText != null && newTipText.equals(tipText)) || newTipText == null) && ((newTipLocation != null && newTipLocation.equals(tipLocation)) || newTipLocation == null)) {
            	if (tipShowing) {
            		// reset auto-hide in all cases
            		idleTimer.restart();
            	}
            	else {
	                showTimer.restart();
            	}
            }
            else {
                // A real change replaces the stored text and location. With immediate set,
                // hideTimer is stopped after the new tip shows, so fast mode stays on.
                tipText = newTipText;
                tipLocation = newTipLocation;
                if (immediate) {
                    // replace immediately
                    cancelTip();
                    showTip(ev);
                    hideTimer.stop();
                }
                else {
                    // show the tip later at proper time
                    showTimer.restart();
                }
            }
        }
    }

    /**
     * Fires 100 ms after the last restart. If no text was captured, it asks the source at the last
     * event's point; with text it sets immediate and shows the tip, and otherwise it clears all
     * tip state.
     */
    public class ShowAction implements ActionListener {
        protected ShowAction() {
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            // last chance to bail out
            if (source == null || !source.isShowing()) {
                return;
            }
            if (tipText == null && lastEvent != null) {
                tipText = source.getToolTipText(lastEvent);
                tipLocation = source.getToolTipLocation(lastEvent);
            }
            if (tipText != null) {
                // turn on immediate trigger
                immediate = true;
                showTip((MouseEvent)null);
            }
            else {
                source = null;
                tipText = null;
                tipLocation = null;
                lastEvent = null;
                hideTip();
            }
        }
    }

    /**
     * Fires 500 ms after an exit or a move onto no tip, and ends fast switching.
     */
    public class SuppressResetAction implements ActionListener {
        protected SuppressResetAction() {
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            immediate = false;
        }
    }

    /**
     * Fires 5 s after a tip is shown or last refreshed, and resets everything as if no tip had
     * started.
     */
    public class HideAction implements ActionListener {
        protected HideAction() {
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            hideTip();
            showTimer.stop();
            immediate = false;
            source = null;
            lastEvent = null;
        }
    }

    class MouseMoveHandler extends MouseMotionAdapter {
        private MouseMoveHandler() {
        }

        @Override
        public void mouseMoved(MouseEvent ev) {
            updateSource(ev);
        }
    }

    static class TooltipWindow extends JWindow {

        private JPanel contentPanel;
        private String text;
        private boolean darkTheme;

        public TooltipWindow() {
            // Not focusable, so showing it leaves focus where it was; the modal exclusion keeps it
            // unblocked by modal dialogs, and the transparent background lets only the painted
            // shape show.
            setFocusable(false);
            setSize(BookmapUiDefaults.getDefaultSize());
            setBackground(new Color(0, 0, 0, 0));
            setAlwaysOnTop(true);
            setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
            contentPanel = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2d = ((Graphics2D) g);
                    // Placement runs before painting so the static corner is current when paint
                    // mirrors the shape; the null colors and font make paint use its defaults.
                    TooltipManager.positionTip(TooltipWindow.this, this);
                    TooltipManager.paintText(TooltipWindow.this, this, g2d, null, null, null, TooltipWindow.this.text, TooltipWindow.this.darkTheme);
                };
            };
            contentPanel.setSize(BookmapUiDefaults.getDefaultSize());
            setContentPane(contentPanel);
        }

        /**
         * The next paint both moves the window and draws the new text.
         */
        public void setContent(String text, boolean darkTheme) {
            this.darkTheme = darkTheme;
            this.text = text;
            repaint();
        }
    }

    /**
     * Stores the text under the client property key that JComponent.getToolTipText reads. It does
     * not call setToolTipText, so Swing's own ToolTipManager is not registered for the component;
     * it then attaches this manager's listeners.
     */
    public void setTipText(JComponent component, String text) {
        component.putClientProperty("ToolTipText", text);
        addTipListeners(component);
    }

    public static TooltipManager getInstance() {
        return instance;
    }

    /**
     * Centers the text block vertically in the popup area, with the baseline moved down by the
     * ascent, and starts lines on the side where the mirrored box sits. Example for BOT_RIGHT:
     * popupHeight 60, totalTextHeight 32 and ascent 12 give a first baseline at 30 - 16 + 12 = 26;
     * TOP_LEFT in a 100-high window adds 100 - 60, giving 66. Each further line moves down by one
     * line height.
     */
    private static void drawLines(Window window, Graphics2D g2d,
            int popupWidth, int popupHeight, int singleIconH, int totalTextHeight,
            int totalTextWidth, List<String> lines, Insets margin,
            TooltipCorner corner) {
        int startDrawX = 0;
        int startDrawY = 0;
        int ascent = g2d.getFontMetrics().getAscent();
        if (corner.equals(TooltipCorner.TOP_LEFT)) {
            startDrawX = window.getWidth() - popupWidth + margin.right;
            startDrawY = window.getHeight() - popupHeight + (popupHeight / 2) - (totalTextHeight / 2) + ascent;
        }
        else if (corner.equals(TooltipCorner.TOP_RIGHT)) {
            startDrawX = margin.left;
            startDrawY = window.getHeight() - popupHeight + (popupHeight / 2) - (totalTextHeight / 2) + ascent;
        }
        else if (corner.equals(TooltipCorner.BOT_LEFT)) {
            startDrawX = window.getWidth() - popupWidth + margin.right;
            startDrawY = (popupHeight / 2) - (totalTextHeight / 2) + ascent;
        }
        else if (corner.equals(TooltipCorner.BOT_RIGHT)) {
            startDrawX = margin.left;
            startDrawY = (popupHeight / 2) - (totalTextHeight / 2) + ascent;
        }
        for (String j : lines) {
            g2d.drawString(j, startDrawX, startDrawY);
            startDrawY = startDrawY + singleIconH;
        }
    }

    /**
     * Picks the corner from where the pointer lies relative to the window's top-left point; a
     * pointer at or right of it and at or below it gives TOP_LEFT. Used only while no placement
     * has set the corner.
     */
    private static TooltipCorner cornerFor(Window window, PointerInfo pointerInfo) {
        int mouseX = pointerInfo.getLocation().x;
        int mouseY = pointerInfo.getLocation().y;
        int windowX = window.getLocation().x;
        int windowY = window.getLocation().y;
        if (mouseX >= windowX && mouseY >= windowY) return TooltipCorner.TOP_LEFT;
        if (mouseX <= windowX && mouseY >= windowY) return TooltipCorner.TOP_RIGHT;
        if (mouseX >= windowX && mouseY <= windowY) return TooltipCorner.BOT_LEFT;
        if (mouseX <= windowX && mouseY <= windowY) return TooltipCorner.BOT_RIGHT;
        throw new RuntimeException("Cannot find the Tooltip Position mouseX = " + mouseX + " mouseY = " + mouseY
            + " windowX = " + windowX + " windowY = " + windowY);
    }

    /**
     * @param component  the location bounds will be stored here
     */
    public static void paint(Window window, JComponent component, Graphics2D g2d, 
            Color textColor, Color bgColor, Font font, List<String> text, boolean enabled) {
        // Returns without drawing when the text is null or the pointer position is unknown.
        if (text == null) return;
        PointerInfo pointerInfo = MouseInfo.getPointerInfo();
        if (pointerInfo == null || pointerInfo.getLocation() == null) return;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Null colors are chosen by enabled state. The paired text color applies only when the
        // background is the default one; otherwise the look-and-feel label foreground is used.
        if (bgColor == null) {
            if (enabled) {
                bgColor = BookmapUiDefaults.midSlateAlt;
            }
            else {
                bgColor = BookmapUiDefaults.charcoalAlt;
            }
        }
        if (textColor == null) {
            if (enabled) {
                if (bgColor.equals(BookmapUiDefaults.midSlateAlt)) {
                    textColor = BookmapUiDefaults.whiteOpaque;
                } else {
                    textColor = new JLabel().getForeground();
                }
            } else {
                if (bgColor.equals(BookmapUiDefaults.charcoalAlt)) {
                    textColor = BookmapUiDefaults.disabledTextColor;
                } else {
                    textColor = new JLabel().getForeground();
                }
            }
        }
        if (font == null) {
            font = BookmapUiDefaults.baseFont;
        }
        g2d.setFont(font);
        Insets margin = BookmapUiDefaults.dialogInsets;
        // The popup size is the widest non-empty line by the count of non-empty lines times the
        // line height, plus the dialog insets; the window grows through resizeWindow only when
        // this exceeds it.
        int totalTextWidth = maxLineWidth(g2d, text);
        int singleIconH = g2d.getFontMetrics().getHeight();
        int totalTextHeight = blockHeight(singleIconH, text);
        int popupWidth = margin.left + margin.right + totalTextWidth;
        int popupHeight = margin.top + margin.bottom +totalTextHeight;
        if (popupWidth > window.getWidth() || popupHeight > window.getHeight()) {
            resizeWindow(window, popupWidth, popupHeight);
        }
        int arrowSize = 30;
        int borderSize = 0;

        if (corner == null) {
            corner = cornerFor(window, pointerInfo);
        }
        // The SRC composite replaces pixels instead of blending them, so filling the whole window
        // with the transparent color erases the previous frame before the shape and text are
        // drawn.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f));
        g2d.setColor(BookmapUiDefaults.transparentColor);
        g2d.fillRect(0, 0, window.getWidth(), window.getHeight());
        g2d.setColor(bgColor);
        paintArrow(window, g2d, borderSize, popupWidth, popupHeight, arrowSize, corner);
        g2d.setColor(textColor);
        drawLines(window, g2d, popupWidth, popupHeight, singleIconH, totalTextHeight, totalTextWidth, text, margin, corner);

        // This size, at origin 0,0, is what the placement methods test against the screen next
        // time.
        if (component != null) {
            component.putClientProperty(BoundsKey.class, new Rectangle(popupWidth, popupHeight));
        }
    }

    /**
     * Never goes below the stored default size, and writes the result back as the new default, so
     * later windows start at least this big. Example: a default of 200x80 and a popup of 260x50
     * give 260x80.
     */
    static void resizeWindow(Window window, int popupWidth, int popupHeight) {
        Dimension defSize = BookmapUiDefaults.getDefaultSize();
        if (defSize.width > popupWidth) popupWidth = defSize.width;
        if (defSize.height > popupHeight) popupHeight = defSize.height;
        BookmapUiDefaults.setDefaultSize(new Dimension(popupWidth, popupHeight));
        window.setSize(popupWidth, popupHeight);
    }

    /**
     * Null and empty lines are not counted: three lines with one empty, at height 16, give 32.
     */
    static int blockHeight(int singleIconH, List<String> text) {
        int count = 0;
        for(String j:text) {
            if(j!=null && !j.equals("")){
                count++;
            }
        }
        return count*singleIconH;
    }

    /**
     * Returns 0 when no line has content.
     */
    static int maxLineWidth(Graphics2D g2d, List<String> text) {
        int total = 0;
        for(String j:text){
            if(j!=null && !j.equals("")){
                int width = g2d.getFontMetrics().stringWidth(j);
                if(total < width){
                    total = width;
                }
            }
        }
        return total;
    }

    /**
     * Text containing <html> is split into lines by GenericTypeParser.parseTypeArguments; any
     * other text is treated as one line.
     */
    public static void paintText(Window window, JComponent component, Graphics2D g2d, Color textColor,
                                 Color bgColor, Font font, String text, boolean enabled) {
        if (text == null) return;
        List<String> aLines = null;
        if(text.contains("<html>")){
            aLines = GenericTypeParser.parseTypeArguments(text);
        }
        else{
            aLines = new ArrayList<>();
            aLines.add(text);
        }
        paint(window, component, g2d, textColor, bgColor, font, aLines, enabled);
    }

    /**
     * Builds one shape in the BOT_RIGHT layout, a rounded box inset by the arrow width joined to
     * an arrow made from an arc and two lines near the top-left, then mirrors it for the other
     * corners. With arrowSize 30, arrowWidth is 20 and the box starts at (20,20), is popupWidth -
     * 40 by popupHeight - 40 and has corner radius 10.
     */
    public static void paintArrow(Window window, Graphics2D g2d, int borderSize, int popupWidth, int popupHeight, int arrowSize, TooltipCorner corner) {
        int slope = 10;
        int arrowWidth = arrowSize > slope ? arrowSize - slope : arrowSize;
        int tipQ = arrowWidth - slope;
        int tipR = arrowWidth;
        int tipS = arrowWidth / 3;
        int tipT = popupHeight - arrowWidth - slope/2;

        Arc2D.Double arc = new Arc2D.Double(tipQ, -arrowWidth, arrowWidth * 4, arrowWidth * 2, 190, 80, Arc2D.OPEN);

        Path2D.Double arrowPath = new Path2D.Double();
        arrowPath.setWindingRule(Path2D.WIND_EVEN_ODD);
        arrowPath.moveTo(tipQ, tipS);
        arrowPath.append(arc, true);
        arrowPath.lineTo(tipR, tipT);
        arrowPath.lineTo(tipQ, tipS);
        Area arrow = new Area(arrowPath);

        RoundRectangle2D.Double box = new RoundRectangle2D.Double();
        box.setRoundRect(borderSize + arrowWidth, borderSize + arrowWidth, popupWidth - 2 * borderSize - arrowWidth * 2,
                popupHeight - 2 * borderSize - arrowWidth * 2, slope, slope);

        Area boxArea = new Area(box);

        Area singleArea = new Area();
        singleArea.add(arrow);
        singleArea.add(boxArea);

        Shape singleShape = singleArea;
        // TOP_LEFT turns the shape 180 degrees within the window, TOP_RIGHT flips it vertically
        // and BOT_LEFT flips it horizontally, which moves the arrow to the matching corner.
        if (corner.equals(TooltipCorner.TOP_LEFT)) {
            AffineTransform transform = new AffineTransform();
            transform.translate(window.getWidth(), window.getHeight());
            transform.rotate(Math.toRadians(180));
            singleShape = transform.createTransformedShape(singleArea);
        } 
        else if (corner.equals(TooltipCorner.TOP_RIGHT)) {
            AffineTransform transform = new AffineTransform();
            transform.translate(0, window.getHeight());
            transform.scale(1.0, -1.0);
            singleShape = transform.createTransformedShape(singleArea);
        }
        else if (corner.equals(TooltipCorner.BOT_LEFT)) {
            AffineTransform transform = new AffineTransform();
            transform.translate(window.getWidth(), 0);
            transform.scale(-1.0, +1.0);
            singleShape = transform.createTransformedShape(singleArea);
        }
        else if (corner.equals(TooltipCorner.BOT_RIGHT)) {
            // do nothing
        }
        g2d.fill(singleShape);
    }

    /**
     * Tries the placements in the order top-right, top-left, bottom-right, bottom-left and keeps
     * the first whose box fits the screen; if none fits, the window stays where it was.
     */
    public static void positionTip(Window window, JComponent component) {
        PointerInfo pointerInfo = MouseInfo.getPointerInfo();
        if (pointerInfo == null || pointerInfo.getLocation() == null) return;

        int x = pointerInfo.getLocation().x;
        int y = pointerInfo.getLocation().y;

        if (placeTopRight(window, x, y, component)) return;
        if (placeTopLeft(window, x, y, component)) return;
        if (placeBottomRight(window, x, y, component)) return;
        if (placeBottomLeft(window, x, y, component)) return;
    }

    /**
     * Each place method tests the last painted box size, or the whole window before any paint, at
     * 10 pixels from the pointer, then moves the full window by the same rule. A changed corner
     * triggers a repaint. Example for top-right: pointer (500,400) and a 120x40 box test
     * (510,350), and the window goes to x 510, y 390 minus its height.
     */
    private static boolean placeBottomLeft(Window window, int x, int y, JComponent component) {
        Rectangle rectangle = null;
        if (component != null) {
            rectangle = (Rectangle)component.getClientProperty(BoundsKey.class);
        }
        if (rectangle == null) {
            rectangle = window.getBounds();
        }
        rectangle.x = x - 10 - rectangle.width;
        rectangle.y = y + 10;
        boolean fitsScreen = fitsScreen(rectangle);
        if (fitsScreen) {
            rectangle = window.getBounds();
            rectangle.x = x - 10 - window.getWidth();
            rectangle.y = y + 10;
            window.setLocation(rectangle.x, rectangle.y);
            if (corner == null) {
                corner = TooltipCorner.BOT_LEFT;
            }
            else if (!corner.equals(TooltipCorner.BOT_LEFT)) {
                corner = TooltipCorner.BOT_LEFT;
                window.repaint();
            }
        }
        return fitsScreen;
    }

    private static boolean placeBottomRight(Window window, int x, int y, JComponent component) {
        Rectangle rectangle = null;
        if (component != null) {
            rectangle = (Rectangle)component.getClientProperty(BoundsKey.class);
        }
        if (rectangle == null) {
            rectangle = window.getBounds();
        }
        rectangle.x = x + 10;
        rectangle.y = y + 10;
        boolean fitsScreen = fitsScreen(rectangle);
        if (fitsScreen) {
            rectangle = window.getBounds();
            rectangle.x = x + 10;
            rectangle.y = y + 10;
            window.setLocation(rectangle.x, rectangle.y);
            if (corner == null) {
                corner = TooltipCorner.BOT_RIGHT;
            }
            else if (!corner.equals(TooltipCorner.BOT_RIGHT)) {
                corner = TooltipCorner.BOT_RIGHT;
                window.repaint();
            }
        }
        return fitsScreen;
    }

    private static boolean placeTopLeft(Window window, int x, int y, JComponent component) {
        Rectangle rectangle = null;
        if (component != null) {
            rectangle = (Rectangle)component.getClientProperty(BoundsKey.class);
        }
        if (rectangle == null) {
            rectangle = window.getBounds();
        }
        rectangle.x = x - 10 - rectangle.width;
        rectangle.y = y - 10 - rectangle.height;
        boolean fitsScreen = fitsScreen(rectangle);
        if (fitsScreen) {
            rectangle = window.getBounds();
            rectangle.x = x - 10 - window.getWidth();
            rectangle.y = y - 10 - window.getHeight();
            window.setLocation(rectangle.x, rectangle.y);
            if (corner == null) {
                corner = TooltipCorner.TOP_LEFT;
            }
            else if (!corner.equals(TooltipCorner.TOP_LEFT)) {
                corner = TooltipCorner.TOP_LEFT;
                window.repaint();
            }
        }
        return fitsScreen;
    }

    private static boolean placeTopRight(Window window, int x, int y, JComponent component) {
        Rectangle rectangle = null;
        if (component != null) {
            rectangle = (Rectangle)component.getClientProperty(BoundsKey.class);
        }
        if (rectangle == null) {
            rectangle = window.getBounds();
        }
        rectangle.x = x + 10;
        rectangle.y = y - 10 - rectangle.height;
        boolean fitsScreen = fitsScreen(rectangle);
        if (fitsScreen) {
            rectangle = window.getBounds();
            rectangle.x = x + 10;
            rectangle.y = y - 10 - window.getHeight();
            window.setLocation(rectangle.x, rectangle.y);
            if (corner == null) {
                corner = TooltipCorner.TOP_RIGHT;
            } else if (!corner.equals(TooltipCorner.TOP_RIGHT)) {
                corner = TooltipCorner.TOP_RIGHT;
                window.repaint();
            }
        }
        return fitsScreen;
    }
    
    /**
     * Given a rectangle representing a preferred location for a tooltip, test if it fits on the
     * available screen space. It is based on the union of all screen virtual bounds, and does not
     * consider the screen insets.
     *
     * @param r the bounds to be checked
     * @return true if it fits, false otherwise
     */
    static boolean fitsScreen(Rectangle r) {
        Rectangle screenRect = new Rectangle();
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = env.getScreenDevices();
        for (int i = 0; i < devices.length; i++) {
            GraphicsConfiguration[] confs = devices[i].getConfigurations();
            for (int j = 0; j < confs.length; j++) {
                Rectangle bnd = confs[j].getBounds();
                screenRect = screenRect.union(bnd);
            }
        }
        // The union is the bounding box of all screens, so a box lying in a gap between monitors
        // of unequal size still passes.
        return screenRect.contains(r);
    }
}
