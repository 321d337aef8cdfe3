package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.RenderingHints;
import javax.swing.JComponent;
import javax.swing.Painter;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;
import velox.gui.laf.newbookmap.enums.Placement;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapTableHeaderUi;

public class BookmapUiDefaults {
    // domain colour hierarchy
    private static final Color colorSlateDark = new Color(75, 90, 100);
    private static final Color colorSlateLight = new Color(79, 103, 115);
    private static final Color colorTableCellBackground;
    private static final Color bluishGreyAlt;
    public static final Color disabledTextColor;
    private static final Color colorDividerBackground;
    private static final Color colorTableSelection;
    private static final Color colorTableAlternateRow;
    private static final Color colorTableSelectedBackground;
    private static final Color colorTableSelectedText;
    private static final Color colorTabSelectedFill;
    private static final Color colorTabSelectedEdge;
    private static final Color colorScrollEnabled;
    private static final Color colorScrollDisabled;
    private static final Color colorScrollThumbEdge;
    private static final Color colorSlateAlt;
    private static final Color colorSlateMid = new Color(61, 79, 88);
    private static final Color accentBlue = new Color(3, 169, 244);
    public static final Color colorSlate = new Color(69, 90, 100);
    public static final Color brandBlueColor = new Color(0, 138, 201);
    public static final Color accentColor = new Color(67, 92, 104);
    public static final Color colorPaleGray = new Color(181, 195, 202);
    public static final Color colorGray = new Color(115, 130, 138);
    public static final Color colorBlueFocus;
    public static final Font baseFont;
    public static final Font robotoBold;
    private static final Painter<Component> backgroundPainter;
    private static final UIDefaults defaults;

    private static void installFontDefaults() {
        // registerFont returns false when a font with the same name is already registered or the
        // font cannot be registered. The result is only logged, and setup continues either way.
        boolean result = GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(baseFont);
        boolean result2 = GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(robotoBold);
        Log.info("Font registration result: " + result + "," + result2);
        // On macOS the fonts are still registered, but no component font keys are overridden, so
        // the look-and-feel fonts stay in place.
        if (SystemUtils.IS_OS_MAC) {
            return;
        }
        // Puts the same baseFont into every component key and into defaultFont. The defaults field
        // must already be set before this runs.
        Font font = baseFont;
        defaults.put("Button.font", font);
        defaults.put("ToolTip.font", font);
        defaults.put("CheckBoxMenuItem.font", font);
        defaults.put("Slider.font", font);
        defaults.put("TextArea.font", font);
        defaults.put("Spinner.font", font);
        defaults.put("Label.font", font);
        defaults.put("MenuBar.font", font);
        defaults.put("SplitPane.font", font);
        defaults.put("DesktopIcon.font", font);
        defaults.put("InternalFrameTitlePane.font", font);
        defaults.put("InternalFrame.font", font);
        defaults.put("InternalFrame.titleFont", font);
        defaults.put("TextPane.font", font);
        defaults.put("ArrowButton.font", font);
        defaults.put("Tree.font", font);
        defaults.put("TextField.font", font);
        defaults.put("List.font", font);
        defaults.put("Menu.font", font);
        defaults.put("PasswordField.font", font);
        defaults.put("ProgressBar.font", font);
        defaults.put("EditorPane.font", font);
        defaults.put("ToggleButton.font", font);
        defaults.put("Table.font", font);
        defaults.put("FormattedTextField.font", font);
        defaults.put("TableHeader.font", font);
        defaults.put("DesktopPane.font", font);
        defaults.put("ComboBox.font", font);
        defaults.put("ColorChooser.font", font);
        defaults.put("Viewport.font", font);
        defaults.put("TabbedPane.font", font);
        defaults.put("MenuItem.font", font);
        defaults.put("RadioButtonMenuItem.font", font);
        defaults.put("RadioButton.font", font);
        defaults.put("RootPane.font", font);
        defaults.put("Panel.font", font);
        defaults.put("OptionPane.font", font);
        defaults.put("ScrollPane.font", font);
        defaults.put("CheckBox.font", font);
        defaults.put("ToolBar.font", font);
        defaults.put("ScrollBar.font", font);
        defaults.put("Separator.font", font);
        defaults.put("PopupMenu.font", font);
        defaults.put("ScrollBarThumb.font", font);
        defaults.put("ScrollBarTrack.font", font);
        defaults.put("SliderThumb.font", font);
        defaults.put("SliderTrack.font", font);
        defaults.put("TitledBorder.font", font);
        defaults.put("defaultFont", font);
    }

    private static void installSplitPanePainters() {
        // These are raw Painters. paint receives an Object and casts it to Component, so passing
        // anything else throws ClassCastException. The same holds for every painter below.
        Painter p1 = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(BookmapUiDefaults.colorTableSelection);
                g.fillRect(0, 0, width, height);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        Painter p2 = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(component.getBackground());
                // Keeps a 4-pixel margin on every side. A divider narrower or shorter than 8
                // pixels gives a negative size, and fillRect then draws nothing, so only the
                // background painter shows.
                g.fillRect(4, 4, width - 8, height - 8);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        Painter p3 = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(component.getBackground());
                g.fillRect(4, 4, width - 8, height - 8);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        defaults.put("SplitPane:SplitPaneDivider[Enabled+Vertical].foregroundPainter", p2);
        defaults.put("SplitPane:SplitPaneDivider[Enabled].foregroundPainter", p3);
        // The background painter fills the whole divider, and the foreground painters draw the
        // component background over it. The net effect is a 4-pixel colorTableSelection edge.
        defaults.put("SplitPane:SplitPaneDivider[Enabled].backgroundPainter", p1);
    }

    private static void installTablePainters() {
        // Paints nothing and reports itself as not opaque. It only adds 10 pixels of padding on
        // every side while the cell background shows through.
        Border separatorBorder = new Border() {
            Insets insets = new Insets(10, 10, 10, 10);

            @Override
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            }

            @Override
            public Insets getBorderInsets(Component c) {
                // Hands out a copy so a caller that adjusts the returned insets cannot change the
                // one instance shared by every table cell.
                return (Insets)this.insets.clone();
            }

            @Override
            public boolean isBorderOpaque() {
                return false;
            }
        };
        defaults.put("Table:\"Table.cellRenderer\".background", colorTableCellBackground);
        defaults.put("Table.alternateRowColor", colorTableAlternateRow);
        defaults.put("Table[Enabled+Selected].textBackground", colorTableSelectedBackground);
        // Uses the same border with and without focus, so a focused cell keeps its size and
        // position and gets no outline.
        defaults.put("Table.cellNoFocusBorder", separatorBorder);
        defaults.put("Table.focusCellHighlightBorder", separatorBorder);
        defaults.put("Table[Enabled+Selected].textForeground", colorTableSelectedText);
        Painter normalHeaderPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                // Picks the header colour from a Placement stored as a client property under the
                // Placement.class key. A missing property, or a component that is not a
                // JComponent, falls back to the default colour.
                Placement placement = null;
                if (component instanceof JComponent) {
                    JComponent jc = (JComponent)component;
                    placement = (Placement)jc.getClientProperty(Placement.class);
                }

                if (placement != null && placement.equals(Placement.GL_TABLE)) {
                    g.setColor(BookmapUiDefaults.colorSlateMid);
                    // Starts at x = 1 with width - 2, which leaves one unpainted column at each
                    // edge between neighbouring header cells.
                    g.fillRect(1, 0, width - 2, height);
                } else {
                    g.setColor(BookmapUiDefaults.colorSlateLight);
                    g.fillRect(1, 0, width - 2, height);
                }

            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        Painter highlightedHeaderPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                Placement placement = null;
                if (component instanceof JComponent) {
                    JComponent jc = (JComponent)component;
                    placement = (Placement)jc.getClientProperty(Placement.class);
                }

                if (placement != null && placement.equals(Placement.GL_TABLE)) {
                    g.setColor(BookmapUiDefaults.colorGray);
                    g.fillRect(1, 0, width - 2, height);
                } else {
                    g.setColor(BookmapUiDefaults.accentBlue);
                    g.fillRect(1, 0, width - 2, height);
                }

            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        Painter sortedHeaderPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(BookmapUiDefaults.accentBlue);
                g.fillRect(1, 0, width - 2, height);
                g.setColor(BookmapUiDefaults.colorSlateLight);
                // Fills an inset rectangle that leaves a 2-pixel accentBlue frame. For width 60
                // the outer fill covers x 1 to 58 and the inner fill x 3 to 56. The top and bottom
                // bands are 2 rows each.
                g.fillRect(3, 2, width - 2 - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        Painter editorPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(BookmapUiDefaults.colorSlateLight);
                g.fillRect(0, 0, width, height);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };

        Painter ascendingIconPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component component, int width, int height) {
                RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // setRenderingHints replaces every hint on this Graphics2D with antialiasing
                // alone, rather than adding antialiasing to the hints already set.
                g2.setRenderingHints(hints);
                g2.setColor(Color.WHITE);
                // Centres the triangle on 1.4 times the painted height, which pushes it below the
                // middle. For height 10 the centre row is 14 / 2 = 7 instead of 5. The cast
                // truncates, so height 11 gives 15 and also a centre of 7.
                int correctedHeight = (int)((double)height * 1.4D);
                // Draws an apex-up triangle 8 pixels wide and 5 tall, from (cx-4, cy+2) through
                // (cx, cy-3) to (cx+4, cy+2), where cx = width / 2.
                g2.fillPolygon(new int[]{width / 2 - 4, width / 2, width / 2 + 4}, new int[]{correctedHeight / 2 + 2, correctedHeight / 2 - 3, correctedHeight / 2 + 2}, 3);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        Painter descendingIconPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component component, int width, int height) {
                RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Replaces all hints on the Graphics2D, as in the ascending icon.
                g2.setRenderingHints(hints);
                g2.setColor(Color.WHITE);
                int correctedHeight = (int)((double)height * 1.4D);
                // Mirrors the ascending icon with the same base width and the apex pointing down
                // at cy+3.
                g2.fillPolygon(new int[]{width / 2 - 4, width / 2, width / 2 + 4}, new int[]{correctedHeight / 2 - 2, correctedHeight / 2 + 3, correctedHeight / 2 - 2}, 3);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };

        // Gives disabled headers the same painter as mouse-over and focus, not the normal one.
        defaults.put("TableHeader:\"TableHeader.renderer\"[Disabled].backgroundPainter", highlightedHeaderPainter);
        defaults.put("TableHeader:\"TableHeader.renderer\"[Enabled].backgroundPainter", normalHeaderPainter);
        defaults.put("TableHeader:\"TableHeader.renderer\"[MouseOver].backgroundPainter", highlightedHeaderPainter);
        defaults.put("TableHeader:\"TableHeader.renderer\"[Disabled+Sorted].backgroundPainter", highlightedHeaderPainter);
        defaults.put("TableHeader:\"TableHeader.renderer\"[Enabled+Focused+Sorted].backgroundPainter", sortedHeaderPainter);
        defaults.put("TableHeader:\"TableHeader.renderer\"[Enabled+Focused].backgroundPainter", highlightedHeaderPainter);
        defaults.put("TableHeader:\"TableHeader.renderer\"[Enabled+Sorted].backgroundPainter", sortedHeaderPainter);
        defaults.put("\"Table.editor\"[Enabled+Focused].backgroundPainter", editorPainter);
        defaults.put("\"Table.editor\"[Enabled].backgroundPainter", editorPainter);
        defaults.put("TableHeader[Enabled].ascendingSortIconPainter", ascendingIconPainter);
        defaults.put("TableHeader[Enabled].descendingSortIconPainter", descendingIconPainter);
        // Sets the value to a class name, so the header UI is created from
        // NewBookmapTableHeaderUi.
        defaults.put("TableHeaderUI", NewBookmapTableHeaderUi.class.getName());
        // Writes these four values straight into UIManager when this method runs, unlike the
        // entries above, which go into defaults.
        UIManager.put("Table.rowHeight", 30);
        UIManager.put("Table.columnWidth", 60);
        // Uses 0, the value of SwingConstants.CENTER.
        UIManager.put("TableHeader.textHorizontalAlignment", 0);
        UIManager.put("TableHeader.height", 25);
    }

    private static void installTabbedPanePainters() {
        Painter normalTabPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                // Fills the full area first so that the 1-pixel columns left at each edge by the
                // inner fill show colorTableCellBackground.
                g.setColor(BookmapUiDefaults.colorTableCellBackground);
                g.fillRect(0, 0, width, height);
                g.setColor(BookmapUiDefaults.colorSlateLight);
                g.fillRect(1, 0, width - 2, height);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };


        // Draws the normal tab, then a 4-pixel brandBlue strip along the bottom edge. It relies on
        // normalTabPainter being assigned before this painter is used.
        Painter selectedTabPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                normalTabPainter.paint(g, component, width, height);
                g.setColor(BookmapUiDefaults.brandBlueColor);
                g.fillRect(1, height - 4, width - 2, 4);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };

        // Used only for the plain Selected state. Its strip is accentBlue instead of brandBlue, so
        // a selected tab changes colour when it gains focus, hover or press.
        Painter selectedPaneTabPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                normalTabPainter.paint(g, component, width, height);
                g.setColor(BookmapUiDefaults.accentBlue);
                g.fillRect(1, height - 4, width - 2, 4);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };

        // Draws a 2-pixel bluishGreyAlt frame around a colorTabSelectedFill interior.
        Painter disabledTabBackgroundPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(BookmapUiDefaults.bluishGreyAlt);
                g.fillRect(0, 0, width, height);
                g.setColor(BookmapUiDefaults.colorTabSelectedFill);
                g.fillRect(2, 2, width - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };

        // Uses the same 2-pixel frame but a colorSlateDark interior, for tabs that are both
        // disabled and selected.
        Painter disabledTabPaner = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(BookmapUiDefaults.bluishGreyAlt);
                g.fillRect(0, 0, width, height);
                g.setColor(BookmapUiDefaults.colorSlateDark);
                g.fillRect(2, 2, width - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };

        // Applies the shared backgroundPainter to the enabled tab-area states only. Disabled tab
        // areas get the framed painter below.
        defaults.put("TabbedPane:TabbedPaneTabArea[Enabled+MouseOver].backgroundPainter", backgroundPainter);
        defaults.put("TabbedPane:TabbedPaneTabArea[Enabled+Pressed].backgroundPainter", backgroundPainter);
        defaults.put("TabbedPane:TabbedPaneTabArea[Enabled].backgroundPainter", backgroundPainter);
        defaults.put("TabbedPane:TabbedPaneTabArea[Disabled].backgroundPainter", disabledTabBackgroundPainter);
        defaults.put("TabbedPane:TabbedPaneTab[Disabled+Selected].backgroundPainter", disabledTabPaner);
        defaults.put("TabbedPane:TabbedPaneTab[Disabled].backgroundPainter", disabledTabBackgroundPainter);
        defaults.put("TabbedPane:TabbedPaneTab[Enabled+MouseOver].backgroundPainter", normalTabPainter);
        defaults.put("TabbedPane:TabbedPaneTab[Enabled+Pressed].backgroundPainter", normalTabPainter);
        defaults.put("TabbedPane:TabbedPaneTab[Enabled].backgroundPainter", normalTabPainter);
        defaults.put("TabbedPane:TabbedPaneTab[Focused+MouseOver+Selected].backgroundPainter", selectedTabPainter);
        defaults.put("TabbedPane:TabbedPaneTab[Focused+Pressed+Selected].backgroundPainter", selectedTabPainter);
        defaults.put("TabbedPane:TabbedPaneTab[Focused+Selected].backgroundPainter", selectedTabPainter);
        defaults.put("TabbedPane:TabbedPaneTab[MouseOver+Selected].backgroundPainter", selectedTabPainter);
        defaults.put("TabbedPane:TabbedPaneTab[Pressed+Selected].backgroundPainter", selectedTabPainter);
        defaults.put("TabbedPane:TabbedPaneTab[Selected].backgroundPainter", selectedPaneTabPainter);
        defaults.put("TabbedPane:TabbedPaneTab[Disabled].textForeground", disabledTextColor);
        defaults.put("TabbedPane:TabbedPaneTab[Enabled].textForeground", colorPaleGray);
        defaults.put("TabbedPane:TabbedPaneTabArea[Enabled+MouseOver].textForeground", Color.WHITE);
        defaults.put("TabbedPane:TabbedPaneTabArea[Enabled+Pressed].textForeground", Color.WHITE);
        defaults.put("TabbedPane:TabbedPaneTabArea[Disabled].textForeground", disabledTextColor);
        defaults.put("TabbedPane:TabbedPaneTab[Disabled+Selected].textForeground", disabledTextColor);
        defaults.put("TabbedPane:TabbedPaneTab[Disabled].textForeground", disabledTextColor);
        defaults.put("TabbedPane:TabbedPaneTab[Enabled+MouseOver].textForeground", Color.WHITE);
        defaults.put("TabbedPane:TabbedPaneTab[Enabled+Pressed].textForeground", Color.WHITE);
        defaults.put("TabbedPane:TabbedPaneTab[Focused+MouseOver+Selected].textForeground", Color.WHITE);
        defaults.put("TabbedPane:TabbedPaneTab[Focused+Pressed+Selected].textForeground", Color.WHITE);
        defaults.put("TabbedPane:TabbedPaneTab[Focused+Selected].textForeground", Color.WHITE);
        defaults.put("TabbedPane:TabbedPaneTab[MouseOver+Selected].textForeground", Color.WHITE);
        defaults.put("TabbedPane:TabbedPaneTab[Pressed+Selected].textForeground", Color.WHITE);
        defaults.put("TabbedPane:TabbedPaneTab[Selected].textForeground", Color.WHITE);
        defaults.put("TabbedPane:TabbedPaneContent.contentMargins", new Insets(0, 0, 0, 0));
        // The order is top, left, bottom, right: 8 pixels above and below the tab text and 35 on
        // each side.
        defaults.put("TabbedPane:TabbedPaneTab.contentMargins", new Insets(8, 35, 8, 35));
        defaults.put("TabbedPane:TabbedPaneTabArea.contentMargins", new Insets(0, 0, 0, 0));
    }

    private static void installScrollBarPainters() {
        Painter scrollButtonArrowPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                // Fills the whole button with a single colour and draws no arrow. The colour
                // depends only on isEnabled, so one instance serves all four button states.
                if (component.isEnabled()) {
                    g.setColor(BookmapUiDefaults.colorScrollEnabled);
                } else {
                    g.setColor(BookmapUiDefaults.colorScrollDisabled);
                }

                g.fillRect(0, 0, width, height);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        Painter scrollTrackPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(BookmapUiDefaults.colorScrollEnabled);
                g.fillRect(0, 0, width, height);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        Painter scrollTrackPainterDisabled = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(BookmapUiDefaults.colorScrollDisabled);
                g.fillRect(0, 0, width, height);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        Painter scrollThumbPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(BookmapUiDefaults.colorScrollEnabled);
                g.fillRect(0, 0, width, height);
                g.setColor(BookmapUiDefaults.colorScrollThumbEdge);
                // Leaves 4-pixel bands at the top and bottom in the track colour. A thumb shorter
                // than 8 pixels gets no edge-colour fill at all.
                g.fillRect(0, 4, width, height - 8);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        Painter scrollThumbHoverPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(BookmapUiDefaults.colorScrollEnabled);
                g.fillRect(0, 0, width, height);
                g.setColor(BookmapUiDefaults.colorTabSelectedEdge);
                // Changes only the middle colour on hover, to colorTabSelectedEdge, and keeps the
                // same 4-pixel bands.
                g.fillRect(0, 4, width, height - 8);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        defaults.put("ScrollBar.decrementButtonGap", 0);
        defaults.put("ScrollBar.incrementButtonGap", 0);
        // Together with the zero gaps above, this makes the scroll buttons 5-pixel blocks that sit
        // flush against the track.
        defaults.put("ScrollBar:\"ScrollBar.button\".size", 5);
        defaults.put("ScrollBar:\"ScrollBar.button\"[Disabled].foregroundPainter", scrollButtonArrowPainter);
        defaults.put("ScrollBar:\"ScrollBar.button\"[Enabled].foregroundPainter", scrollButtonArrowPainter);
        defaults.put("ScrollBar:\"ScrollBar.button\"[MouseOver].foregroundPainter", scrollButtonArrowPainter);
        defaults.put("ScrollBar:\"ScrollBar.button\"[Pressed].foregroundPainter", scrollButtonArrowPainter);
        defaults.put("ScrollBar:ScrollBarTrack[Disabled].backgroundPainter", scrollTrackPainterDisabled);
        defaults.put("ScrollBar:ScrollBarTrack[Enabled].backgroundPainter", scrollTrackPainter);
        defaults.put("ScrollBar:ScrollBarThumb[Enabled].backgroundPainter", scrollThumbPainter);
        defaults.put("ScrollBar:ScrollBarThumb[MouseOver].backgroundPainter", scrollThumbHoverPainter);
    }

    static {
        // Runs after the field initializers declared above it, so colorGray, colorSlateMid and
        // brandBlueColor are already set when they are read here. Moving this block above those
        // declarations would copy null into the derived colours.
        colorTableCellBackground = BookmapUiDefaults.tableCellGrey;
        bluishGreyAlt = BookmapUiDefaults.bluishGrey;
        disabledTextColor = BookmapUiDefaults.mutedTextGrey;
        colorDividerBackground = BookmapUiDefaults.dividerGrey;
        colorTableSelection = BookmapUiDefaults.darkPanelColor;
        colorTableAlternateRow = BookmapUiDefaults.darkSteel;
        colorTableSelectedBackground = colorGray;
        colorTableSelectedText = Color.WHITE;
        colorTabSelectedFill = colorSlateMid;
        colorTabSelectedEdge = BookmapUiDefaults.mediumBlue;
        colorScrollEnabled = BookmapUiDefaults.nearBlack;
        colorScrollDisabled = colorSlateMid;
        colorScrollThumbEdge = BookmapUiDefaults.steelBlue;
        colorSlateAlt = colorSlateMid;
        colorBlueFocus = brandBlueColor;
    }
}
