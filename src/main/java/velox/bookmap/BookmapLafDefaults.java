/*
 * Installs painters, colors, margins and UI delegate class names into the look-and-feel defaults
 * table for popup menus, menu items, the menu bar, menus, progress bars and sliders. Each install
 * method builds anonymous raw Painter objects whose paint casts the target component and hands off
 * to a paintByState helper. That helper fills shapes with the color constants declared at the top,
 * and the painters are then stored under Nimbus-style state keys such as
 * "Menu[Enabled].backgroundPainter". Every method writes into the one shared defaults table. No
 * method reads another's entries, so they can be called in any order.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSlider;
import javax.swing.Painter;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.apache.commons.lang3.ObjectUtils;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapMenuUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapPopupMenuUi;

/**
 * Every member is static, so the class holds no instance state and is used only through its
 * package-private install methods.
 */
public class BookmapLafDefaults {

    /**
     * These private shades are used directly by the painters. accentBlue fills progress and slider
     * values, and its translucent copy (alpha 180 of 255) forms the round thumb halo. charcoal is
     * the menu and popup fill, nearBlack the progress base, and darkColor and lightSlate serve the
     * disabled slider.
     */
    private static final Color darkColor = new Color(72, 92, 102);
    private static final Color accentBlue = new Color(3, 169, 244);
    private static final Color accentBlueTranslucent = new Color(3, 169, 244, 180);
    private static final Color nearBlack = new Color(38, 50, 56);
    private static final Color charcoal = new Color(67, 84, 92);
    private static final Color lightSlate = new Color(119, 136, 144);

    /**
     * These constants are public so other classes can read them; colorSlate is also installed
     * below as the separating-lines entry.
     */
    public static final Color colorSlate = new Color(69, 90, 100);
    public static final Color accentColor = new Color(67, 92, 104);
    public static final Color colorGray = new Color(115, 130, 138);
    // Base shades, the same values BookmapUiDefaults gives colorSlateMid, stoneBlue,
    // brandBlueColor and iconColor.
    private static final Color mutedColor = new Color(61, 79, 88);
    /**
     * The aliases from here on are qualified with the class name and come after their source
     * field. Static fields initialize in textual order and these Colors are not compile-time
     * constants, so moving an alias above its source would leave it null. hoverColor,
     * colorSlateMid, inkQuaternary, iconTintColor and borderColor all resolve to mutedColor.
     */
    private static final Color hoverColor = mutedColor;
    private static final Color disabledColor = new Color(0x71909e);
    private static final Color baseTrackColor = new Color(0x008ac9);
    private static final Color pressedColor = Color.WHITE;
    public static final Color disabledTextColor = BookmapLafDefaults.disabledColor;
    private static final Color colorSlateMid = BookmapLafDefaults.mutedColor;
    private static final Color inkQuaternary = BookmapLafDefaults.mutedColor;
    private static final Color iconTintColor = BookmapLafDefaults.hoverColor;
    private static final Color borderColor = BookmapLafDefaults.mutedColor;
    /**
     * The enabled slider track falls back to pressedBorderColor, which holds baseTrackColor, when
     * the slider carries no track color of its own.
     */
    private static final Color sliderTrackColor = BookmapLafDefaults.baseTrackColor;
    private static final Color pressedBorderColor = BookmapLafDefaults.baseTrackColor;
    /**
     * iconColor resolves through pressedColor to white, the same as textWhite, so the pressed and
     * hover thumb painters currently draw identical colors.
     */
    private static final Color iconColor = BookmapLafDefaults.pressedColor;
    private static final Color textWhite = Color.WHITE;
    private static final Color popupBackgroundColor = BookmapLafDefaults.charcoal;
    /**
     * This is white at alpha 220 of 255, almost opaque.
     */
    public static final Color overlayColor = new Color(255, 255, 255, 220);
    /**
     * menuMargins (top 11, left 14, bottom 10, right 13) is shared by menu items and menus.
     * popupMargins pads only the top and bottom of a popup, 13 pixels each.
     */
    private static final Insets menuMargins = new Insets(11, 14, 10, 13);
    private static final Insets popupMargins = new Insets(13, 0, 13, 0);
    /**
     * This table is fetched once, during class initialization. Every put below therefore lands in
     * the defaults of whichever look and feel was current when this class was first used, and
     * installing another look and feel later does not redirect these writes.
     */
    private static final UIDefaults defaults = UIManager.getLookAndFeelDefaults();

    /**
     * One background painter serves both the enabled and disabled popup states. It fills with the
     * component's own background, so PopupMenu.background decides the fill unless a popup sets its
     * own background.
     */
    static void installPopupMenuPainters() {
        Painter backgroundPainter = new Painter() {
            public void paintByState(Graphics2D g, JComponent c, int w, int h) {
                // Per-popup client properties choose the shape. The ButtonStyle stored under its
                // class key picks rounded corners, and any non-null TRANSPARENT_BORDER value
                // shrinks the fill vertically.
                ButtonStyle b = (ButtonStyle) c.getClientProperty(ButtonStyle.class);
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                Color fill = c.getBackground();
                g.setColor(fill);

                int x = 0;
                int y = 0;

                // leave a transparent strip above and below the popup
                if (c.getClientProperty(ButtonStyle.TRANSPARENT_BORDER) != null) {
                    // For example, h = 100 gives a fill starting at y = 5 with height 90, leaving
                    // 5 pixels unpainted at each end.
                    y = 5;
                    h = h - 10;
                }

                if (b != null && b.equals(ButtonStyle.ROUND_RECT)) {
                    // An arc width and height of 10 give corner radii of about 5 pixels.
                    g.fillRoundRect(x, y, w, h, 10, 10);
                } else {
                    g.fillRect(x, y, w, h);
                }
            }

            public void paint(Graphics2D g, Object p, int w, int h) {
                // The target must be a JComponent because the painter reads client properties; any
                // other target would throw ClassCastException here.
                paintByState(g, (JComponent) p, w, h);
            }
        };

        defaults.put("PopupMenu.background", popupBackgroundColor);
        defaults.put("PopupMenu[Disabled].backgroundPainter", backgroundPainter);
        defaults.put("PopupMenu[Enabled].backgroundPainter", backgroundPainter);
        // Marked non-opaque so the strips and rounded corners the painter leaves unfilled are not
        // treated as covered by the popup.
        defaults.put("PopupMenu.opaque", false);
        defaults.put("PopupMenu.contentMargins", popupMargins);
        // Storing the class name under the UI key makes UIManager create NewBookmapPopupMenuUi as
        // the delegate for popup menus.
        defaults.put("PopupMenuUI", NewBookmapPopupMenuUi.class.getName());
    }

    /**
     * Menu items get a charcoal fill when enabled and the muted fill under the mouse. Accelerator
     * and hover text are white, and disabled text uses disabledTextColor.
     */
    static void installMenuItemPainters() {
        Painter b = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {

                Color fill = charcoal;
                g.setColor(fill);
                g.fillRect(0, 0, w, h);
            }

            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        Painter b1 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {

                Color fill = iconTintColor;
                g.setColor(fill);
                g.fillRect(0, 0, w, h);
            }

            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };
        defaults.put("MenuItem.contentMargins", menuMargins);
        defaults.put("MenuItem.textIconGap", 20);
        defaults.put("MenuItem:MenuItemAccelerator[Disabled].textForeground", Color.white);
        defaults.put("MenuItem:MenuItemAccelerator[MouseOver].textForeground", Color.white);
        // Putting null removes the key from the table, so enabled item text gets no state-specific
        // foreground from this table and falls back to a more general lookup.
        defaults.put("MenuItem[Enabled].textForeground", null);
        defaults.put("MenuItem[Disabled].textForeground", disabledTextColor);
        defaults.put("MenuItem[MouseOver].backgroundPainter", b1);
        defaults.put("MenuItem[Enabled].backgroundPainter", b);
        defaults.put("MenuItem[MouseOver].textForeground", Color.white);
        defaults.put("MenuItem.hover.background", iconTintColor);
    }

    /**
     * The menu bar border painters fill the whole bar, and top-level menus get only a margin, a
     * selected fill and text colors.
     */
    static void installMenuBarPainters() {
        Painter b1 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                g.setColor(iconTintColor);
                g.fillRect(0, 0, w, h);
            }

            @Override
            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        Painter b2 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                g.setColor(charcoal);
                g.fillRect(0, 0, w, h);
            }

            @Override
            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        Painter b3 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                g.setColor(inkQuaternary);
                g.fillRect(0, 0, w, h);
                g.setColor(c.getBackground());
                // Example: w = 100 and h = 30 give an inner rectangle at (2, 2) sized 96 by 26,
                // leaving a 2-pixel inkQuaternary frame around the component background.
                g.fillRect(2, 2, w - 4, h - 4);
            }

            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };
        defaults.put("MenuBar.contentMargins", new Insets(2, 12, 2, 13));

        defaults.put("MenuBar:Menu.contentMargins", new Insets(3, 20, 3, 20));
        // Only the Selected state of a top-level menu gets a background painter here, the muted
        // fill; no painter is put for its other states.
        defaults.put("MenuBar:Menu[Selected].backgroundPainter", b1);

        // Because the border painters fill the whole area, an enabled bar is solid charcoal and a
        // disabled bar shows the 2-pixel frame.
        defaults.put("MenuBar[Enabled].borderPainter", b2);
        defaults.put("MenuBar[Disabled].borderPainter", b3);
        defaults.put("MenuBar:Menu[Disabled].textForeground", disabledTextColor);
        // This null removes the enabled-state key, as it does for menu items.
        defaults.put("MenuBar:Menu[Enabled].textForeground", null);
        defaults.put("MenuBar:Menu[Selected].textForeground", Color.white);
    }

    /**
     * Menus get a charcoal background when enabled, the muted fill when enabled and selected, and
     * a colorSlateMid frame around their own background when disabled. Arrows come from b4 in
     * white for enabled states and from b5 in disabledTextColor for the disabled state. The custom
     * MenuUI delegate is registered alongside.
     */
    static void installMenuPainters() {
        Painter b1 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                Color fill = charcoal;
                g.setColor(fill);
                g.fillRect(0, 0, w, h);
            }

            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        Painter b2 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                Color fill = iconTintColor;
                g.setColor(fill);
                g.fillRect(0, 0, w, h);
            }

            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        Painter b3 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                Color fill = colorSlateMid;
                g.setColor(fill);
                g.fillRect(0, 0, w, h);
                g.setColor(c.getBackground());
                // This draws the same 2-pixel frame as the disabled menu bar border, here in
                // colorSlateMid.
                g.fillRect(2, 2, w - 4, h - 4);
            }

            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        Painter b4 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                // submenu arrows only; top-level menus in the bar get none
                if (c instanceof JMenu && !(c.getParent() instanceof JMenuBar)) {
                    g.setRenderingHints(
                            new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                    g.setColor(Color.WHITE);
                    // Only the local width changes, which pushes the arrow right in narrow arrow
                    // areas. Example: w = 10 and h = 20 become w = 30, so the triangle spans x 13
                    // to 17 and y 6 to 14 and points right with its tip at (17, 10).
                    if (w < 20) {
                        w = w + 20;
                    }
                    g.fillPolygon(
                            new int[]{w / 2 - 2, w / 2 + 2, w / 2 - 2},
                            new int[]{h / 2 - 4, h / 2, h / 2 + 4},
                            3
                    );
                }
            }

            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        Painter b5 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                if (c instanceof JMenu && !(c.getParent() instanceof JMenuBar)) {
                    g.setRenderingHints(
                            new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                    g.setColor(disabledTextColor);
                    // The disabled arrow is the same right-pointing triangle but has no width
                    // adjustment. At w = 10 it spans x 3 to 7, nearer the left than the enabled
                    // arrow would be.
                    g.fillPolygon(
                            new int[]{w / 2 - 2, w / 2 + 2, w / 2 - 2},
                            new int[]{h / 2 - 4, h / 2, h / 2 + 4},
                            3
                    );
                }
            }

            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };
        // Menus share the menu-item margins.
        defaults.put("Menu.contentMargins", menuMargins);
        defaults.put("MenuUI", NewBookmapMenuUi.class.getName());

        defaults.put("Menu[Disabled].arrowIconPainter", b5);
        defaults.put("Menu[Disabled].backgroundPainter", b3);
        defaults.put("Menu[Enabled+Selected].arrowIconPainter", b4);
        defaults.put("Menu[Enabled+Selected].backgroundPainter", b2);
        defaults.put("Menu[Enabled].arrowIconPainter", b4);
        defaults.put("Menu[Enabled].backgroundPainter", b1);

        // Nulls remove both the enabled and enabled+selected text keys, so only the disabled state
        // keeps a foreground from this table.
        defaults.put("Menu[Enabled].textForeground", null);
        defaults.put("Menu[Disabled].textForeground", disabledTextColor);
        defaults.put("Menu[Enabled+Selected].textForeground", null);
    }

    /**
     * The determinate progress of an enabled bar is accentBlue over a nearBlack background.
     * Finished states and the disabled determinate state paint their foreground nearBlack as well,
     * so that fill matches the background. Both indeterminate states use the slanted stripe.
     */
    static void installProgressBarPainters() {
        Painter b1 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                g.setColor(accentBlue);
                g.fillRect(0, 0, w, h);
            }

            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        Painter b2 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                g.setRenderingHints(
                        new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(accentBlue);

                // u is the horizontal lean. With u = 5 and h = 10 the corners are (0,0), (5,10),
                // (18,10) and (13,0): a stripe 13 pixels wide that leans 5 pixels right across the
                // height, with w unused.
                int u = 5;

                // slanted stripe for the indeterminate state
                int[] x = new int[]{0, u, 13 + u, 13};
                int[] y = new int[]{0, h, h, 0};
                g.fillPolygon(x, y, x.length);
            }

            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        Painter b3 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                g.setColor(nearBlack);
                g.fillRect(0, 0, w, h);
            }

            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        defaults.put("ProgressBar[Disabled+Finished].foregroundPainter", b3);
        defaults.put("ProgressBar[Disabled+Indeterminate].foregroundPainter", b2);
        defaults.put("ProgressBar[Disabled].backgroundPainter", b3);
        defaults.put("ProgressBar[Disabled].foregroundPainter", b3);
        defaults.put("ProgressBar[Disabled].textForeground", disabledTextColor);
        defaults.put("ProgressBar[Enabled+Finished].foregroundPainter", b3);
        defaults.put("ProgressBar[Enabled+Indeterminate].foregroundPainter", b2);
        defaults.put("ProgressBar[Enabled].backgroundPainter", b3);
        defaults.put("ProgressBar[Enabled].foregroundPainter", b1);

        defaults.put("ProgressBar[Disabled+Indeterminate].progressPadding", 0);
        defaults.put("ProgressBar[Enabled+Indeterminate].progressPadding", 0);
        // cycleTime is the indeterminate animation period in milliseconds.
        defaults.put("ProgressBar.cycleTime", 1000);

    }

    /**
     * Track painters draw the background, the track band and the filled value for enabled and
     * disabled sliders. Thumb painters pick a rectangle or ring from the slider's MarkerShape
     * client property. All of them cast the component to JSlider, so they belong only under Slider
     * keys.
     */
    static void installSliderPainters() {

        Painter b1 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {

                JSlider slider = (JSlider) c;
                Sized marker = c instanceof Sized ? (Sized) c : null;

                g.setColor(c.getBackground());
                g.fillRect(0, 0, w, h);

                // A slider's own client property under the same key overrides the fallback color.
                // firstNonNull returns the property when it is set, otherwise pressedBorderColor.
                Color trackColor = (Color) ObjectUtils.firstNonNull(new Object[]{
                        slider.getClientProperty("Slider:SliderTrack[Enabled].background"), pressedBorderColor});

                // a marked slider darkens the track and shows the marker part in the plain track color
                g.setColor(marker != null ? trackColor.darker() : trackColor);
                // The track spans x from 2 to w - 2 and y from 6 to h - 6. Both later fills reuse
                // this band so they overlay it exactly.
                int trackMargin = 2;
                g.fillRect(trackMargin, 6, w - trackMargin - trackMargin, h - 12);

                int max = slider.getMaximum();
                int min = slider.getMinimum();

                if (marker != null) {
                    // Worked scale: w = 104, min = 0 and max = 100 give (104 - 4) / 100 = 1.0
                    // pixel per unit, so a marker length of 60 paints 60 pixels in the plain track
                    // color. Adding .5 before the int cast rounds non-negative values to the
                    // nearest integer, so 36.6 becomes 37.
                    double filled = (w - trackMargin - trackMargin) / ((double) (max - min));
                    int markerX = (int) ((marker.getLength() - min) * filled + .5);

                    g.setColor(trackColor);
                    g.fillRect(trackMargin, 6, markerX, h - 12);
                }

                double filled = (w - trackMargin - trackMargin) / ((double) (max - min));
                // The value is drawn last, so it covers the marker part wherever it is smaller.
                // With the scale above and value 37, x 2 to 39 is accentBlue, 39 to 62 the plain
                // track color and the rest the darker track.
                int filledX = (int) ((slider.getValue() - min) * filled + .5);

                g.setColor(accentBlue);
                g.fillRect(trackMargin, 6, filledX, h - 12);

            }

            @Override
            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };
        Painter b2 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                JSlider slider = (JSlider) c;
                Sized marker = c instanceof Sized ? (Sized) c : null;

                g.setColor(c.getBackground());
                g.fillRect(0, 0, w, h);

                // The disabled track mirrors the enabled one but reads the Disabled client key,
                // falls back to darkColor and fills the value in lightSlate.
                Color trackColor = (Color) ObjectUtils.firstNonNull(new Object[]{
                        slider.getClientProperty("Slider:SliderTrack[Disabled].background"), darkColor});

                g.setColor(marker != null ? trackColor.darker() : trackColor);
                int trackMargin = 2;
                g.fillRect(trackMargin, 6, w - trackMargin - trackMargin, h - 12);

                int max = slider.getMaximum();
                int min = slider.getMinimum();

                if (marker != null) {
                    double filled = (w - trackMargin - trackMargin) / ((double) (max - min));
                    int markerX = (int) ((marker.getLength() - min) * filled + .5);

                    g.setColor(trackColor);
                    g.fillRect(trackMargin, 6, markerX, h - 12);
                }

                double filled = (w - trackMargin - trackMargin) / ((double) (max - min));
                int filledX = (int) ((slider.getValue() - min) * filled + .5);

                g.setColor(lightSlate);
                g.fillRect(trackMargin, 6, filledX, h - 12);

            }

            @Override
            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        Painter b3 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                g.setRenderingHints(
                        new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

                // Any MarkerShape other than RECTANGLE, including no property at all, gives the
                // round thumb. For a 16 by 16 thumb the inner oval is 8 by 8 at (4, 4), leaving a
                // 4-pixel translucent halo.
                if ((MarkerShape) ((JSlider) c).getClientProperty(MarkerShape.class) == MarkerShape.RECTANGLE) {
                    g.setColor(accentBlue);
                    g.fillRect(0, 0, w, h);

                } else {
                    g.setColor(accentBlueTranslucent);
                    g.fillOval(0, 0, w, h);
                    g.setColor(accentBlue);
                    g.fillOval(4, 4, w - 8, h - 8);
                }
            }

            @Override
            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        Painter b4 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                g.setRenderingHints(
                        new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

                // Disabled thumbs are inset 4 pixels on every side in both shapes and get no halo,
                // so they look smaller than enabled ones.
                MarkerShape markerShape = (MarkerShape) ((JSlider) c).getClientProperty(MarkerShape.class);

                g.setColor(lightSlate);
                if (markerShape == MarkerShape.RECTANGLE) {
                    g.fillRect(4, 4, w - 8, h - 8);
                } else {
                    g.fillOval(4, 4, w - 8, h - 8);
                }
            }

            @Override
            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        Painter b5 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                g.setRenderingHints(
                        new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

                MarkerShape markerShape = (MarkerShape) ((JSlider) c).getClientProperty(MarkerShape.class);
                // Hover and focus swap the centre to white; the rectangle variant fills the whole
                // area and has no halo.
                if (markerShape == MarkerShape.RECTANGLE) {
                    g.setColor(textWhite);
                    g.fillRect(0, 0, w, h);
                } else {
                    g.setColor(accentBlueTranslucent);
                    g.fillOval(0, 0, w, h);
                    g.setColor(textWhite);
                    g.fillOval(4, 4, w - 8, h - 8);
                }
            }

            @Override
            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };

        Painter b6 = new Painter() {
            public void paintByState(Graphics2D g, Component c, int w, int h) {
                g.setRenderingHints(
                        new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

                MarkerShape markerShape = (MarkerShape) ((JSlider) c).getClientProperty(MarkerShape.class);
                // The pressed thumb has the same structure as b5; only the color source differs,
                // iconColor instead of textWhite.
                if (markerShape == MarkerShape.RECTANGLE) {
                    g.setColor(iconColor);
                    g.fillRect(0, 0, w, h);
                } else {
                    g.setColor(accentBlueTranslucent);
                    g.fillOval(0, 0, w, h);
                    g.setColor(iconColor);
                    g.fillOval(4, 4, w - 8, h - 8);
                }
            }

            @Override
            public void paint(Graphics2D g, Object p, int w, int h) {
                paintByState(g, (Component) p, w, h);
            }
        };


        // Focused, MouseOver and their combination share b5, Pressed with or without focus shares
        // b6, and only the plain Enabled state gets the blue thumb.
        defaults.put("Slider:SliderThumb[Disabled].backgroundPainter", b4);
        defaults.put("Slider:SliderThumb[Enabled].backgroundPainter", b3);
        defaults.put("Slider:SliderThumb[Focused+MouseOver].backgroundPainter", b5);
        defaults.put("Slider:SliderThumb[Focused+Pressed].backgroundPainter", b6);
        defaults.put("Slider:SliderThumb[Focused].backgroundPainter", b5);
        defaults.put("Slider:SliderThumb[MouseOver].backgroundPainter", b5);
        defaults.put("Slider:SliderThumb[Pressed].backgroundPainter", b6);
        defaults.put("Slider:SliderTrack[Disabled].backgroundPainter", b2);
        defaults.put("Slider:SliderTrack[Enabled].backgroundPainter", b1);

        // This key falls outside the component-state pattern used above; a lookup of it in these
        // defaults returns colorSlate.
        defaults.put("bookmap.separating_lines.color", colorSlate);


    }

}
