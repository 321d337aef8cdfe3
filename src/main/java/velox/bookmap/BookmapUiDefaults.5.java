package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.Painter;
import javax.swing.UIDefaults;
import velox.gui.laf.newbookmap.enums.Placement;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapToggleBtnUi;

/**
 * Supplies the look for toggle buttons by writing state-keyed background painters, disabled text
 * colours, margins and the UI class name into one shared UIDefaults table.
 */
public class BookmapUiDefaults {
	private static final Color accentBlue = new Color(0x03A9F4);
    private static final Color disabledBorderColor = new Color(0x65757D);
    private static final Color deepSlate = new Color(0x34434A);

    public static final Color colorSlate = new Color(0x455A64);
    public static final Color frost = new Color(0xAEC7D3);
    public static final Color brandBlueColor = new Color(0x008AC9);
    public static final Color accentColor = new Color(0x435C68);
    public static final Color colorGray = new Color(0x73828A);
    public static final Color disabledTextColor = stoneBlue;

    
    private static final Color frameColor = mediumBlue;
    private static final Color denimSecondary = colorSlateLight;
    private static final Color baseTextColor = accentBlue;
    private static final Insets menuMargins = new Insets(11, 14, 10, 13);
    

    /**
     * This is the single table that every entry in installToggleButtonPainters is written to.
     */
    private static final UIDefaults defaults;
 
    
    /**
     * Builds one painter per button state and registers each under every state key it serves. In
     * each painter, the shape drawn depends on the Placement client property, so one state can
     * look different in a toolbar, a study or a note.
     */
    private static void installToggleButtonPainters() {


        Painter basePainter = new Painter() {

            // The TOOLSBAR, STUDY, CUSTOM_NOTE and INDICATORS_CONFIG placements each get their own
            // branch. Any other placement falls through to the square box, and so does a button
            // with no Placement set.
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                // The property is keyed by the Placement class object, not by a string. A value
                // stored under any other key is never seen here.
                Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
                if (placement != null) {
	                if (placement.equals(Placement.TOOLSBAR)) {
	                	paintCalloutWithPlacement(g, component, width, height,placement);
	                } else if (placement.equals(Placement.STUDY)) {
	                    paintCallout(g, component, width, height);
	                } else if (placement.equals(Placement.CUSTOM_NOTE) || placement.equals(Placement.INDICATORS_CONFIG)) {
	                    paintIconWithPlacement(g, component, width, height,placement);
	                } else {
	                    paintSquareBox(g, component, width, height);
	                }
                } else {
                    paintSquareBox(g, component, width, height);
                }
            }

            private void paintIconWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                // setRenderingHints replaces every hint on this Graphics2D, not just antialiasing.
                // Any other hints set before this call are dropped for the rest of this paint.
                // Antialiasing keeps the rounded corners smooth.
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                // The icon name is computed on the first paint and cached on the component. Every
                // later paint, in every state, reads the cached value.
                String iconName = (String) ((JComponent) component).getClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION");
                if (iconName == null) {
                    // The icon's toString() becomes the identifier. While the cached property is
                    // set, a later call to setIcon does not change the name passed to
                    // updateToggleIcon.
                    iconName = ((JToggleButton) component).getIcon().toString();
                    ((JComponent) component).putClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION", iconName);
                }
                // In the note and indicator placements, no background is filled before this call
                // in this state. Only the icon is updated.
                updateToggleIcon(((JToggleButton) component), iconName, placement);
            }

            private void paintCallout(Graphics2D g, Component component, int width, int height) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                // A button still on its default background gets denimSecondary. A button with a
                // custom background keeps it.
                if (hasDefaultBackground(component))
                    g.setColor(denimSecondary);
                else
                    g.setColor(component.getBackground());

                // The arc width and height are both 5, and the whole width by height area is
                // filled, so the button has no border ring in this state.
                g.fillRoundRect(0, 0, width, height, 5, 5);
            }

            // This is the same drawing as the callout; it is kept as its own method so the
            // dispatch has one target per branch.
            private void paintSquareBox(Graphics2D g, Component component, int width, int height) {
                paintCallout(g, component, width, height);
            }

            private void paintCalloutWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                // In the enabled state, the toolbar path always fills with the component's own
                // background, even when hasDefaultBackground would be true. The hover painter
                // checks it instead.
                g.setColor(component.getBackground());
                g.fillRoundRect(0, 0, width, height, 5, 5);
                // Toolbar buttons are identified by their action command, not by the cached icon
                // string. Changing the action command changes which icon updateToggleIcon
                // receives.
                updateToggleIcon(((JToggleButton) component), ((JToggleButton) component).getActionCommand(), placement);
            }

            // The object passed in is cast to Component here, and later to JComponent and
            // JToggleButton. These painters therefore only work on toggle buttons; any other
            // object throws ClassCastException.
            @Override
            public void paint(Graphics2D graphics2D, Object obj, int i, int i1) {
                paintByState(graphics2D, (Component) obj, i, i1);
            }
        };


        // Hover differs from the enabled look only by filling with accentBlue when the background
        // is the default.
        Painter hoverPainter = new Painter() {

            public void paintByState(Graphics2D g, Component component, int width, int height) {
                Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
                if (placement != null) {
	                if (placement.equals(Placement.TOOLSBAR)) {
	                	paintCalloutWithPlacement(g, component, width, height,placement);
	                } else if (placement.equals(Placement.STUDY)) {
	                    paintCallout(g, component, width, height);
	                } else if (placement.equals(Placement.CUSTOM_NOTE) || placement.equals(Placement.INDICATORS_CONFIG)) {
	                    paintIconWithPlacement(g, component, width, height,placement);
	                } else {
	                    paintSquareBox(g, component, width, height);
	                }
                } else {
 paintSquareBox(g, component, width, height);
                }
            }

            private void paintIconWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                String iconName = (String) ((JComponent) component).getClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION");
                if (iconName == null) {
                    iconName = ((JToggleButton) component).getIcon().toString();
                    ((JComponent) component).putClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION", iconName);
                }
                updateToggleIcon(((JToggleButton) component), iconName, placement);
            }

            private void paintCallout(Graphics2D g, Component component, int width, int height) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                if (hasDefaultBackground(component))
                    g.setColor(accentBlue);
                else
                    g.setColor(component.getBackground());

                g.fillRoundRect(0, 0, width, height, 5, 5);
            }

            private void paintSquareBox(Graphics2D g, Component component, int width, int height) {
                paintCallout(g, component, width, height);
            }

            private void paintCalloutWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                // Unlike the enabled toolbar path, hover on a toolbar button replaces a default
                // background with accentBlue.
                if (hasDefaultBackground(component))
                    g.setColor(accentBlue);
                else
                    g.setColor(component.getBackground());
                g.fillRoundRect(0, 0, width, height, 5, 5);
                updateToggleIcon(((JToggleButton) component), ((JToggleButton) component).getActionCommand(), placement);
            }

            @Override
            public void paint(Graphics2D graphics2D, Object obj, int i, int i1) {
                paintByState(graphics2D, (Component) obj, i, i1);
            }
        };


        // Selected buttons get a ring: first the full area is filled with baseTextColor, then an
        // inner rectangle is filled over it. Reversing the two fills would cover the inner fill
        // completely.
        Painter selectedPainter = new Painter() {

            public void paintByState(Graphics2D g,
                    Component component,
                    int width,
                    int height) {
                Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
                if (placement != null) {
	                if (placement.equals(Placement.TOOLSBAR)) {
	                	paintCalloutWithPlacement(g, component, width, height,placement);
	                } else if (placement.equals(Placement.STUDY)) {
	                    paintCallout(g, component, width, height);
	                } else if (placement.equals(Placement.CUSTOM_NOTE) || placement.equals(Placement.INDICATORS_CONFIG)) {
	                    paintIconWithPlacement(g, component, width, height,placement);
	                } else {
	                    paintSquareBox(g, component, width, height);
	                }
                } else {
             paintSquareBox(g, component, width, height);
                }
            }

            private void paintIconWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                String iconName = (String) ((JComponent) component).getClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION");
                if (iconName == null) {
                    iconName = ((JToggleButton) component).getIcon().toString();
                    ((JComponent) component).putClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION", iconName);
                }
                updateToggleIcon(((JToggleButton) component), iconName, placement);
            }

            private void paintCallout(Graphics2D g, Component component, int width, int height) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(baseTextColor);
                g.fillRoundRect(0, 0, width, height, 5, 5);
                g.setColor(deepSlate);
                // The inner fill is inset by 2 on every side. For example, a 30x20 button gets a
                // 26x16 fill at (2,2), which leaves a 2-pixel ring of the outer colour.
                g.fillRoundRect(2, 2, width - 4, height - 4, 5, 5);
            }

            private void paintSquareBox(Graphics2D g, Component component, int width, int height) {
                paintCallout(g, component, width, height);
            }

            private void paintCalloutWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(baseTextColor);
                g.fillRoundRect(0, 0, width, height, 5, 5);
                // On a toolbar, the inside of the ring keeps the button's own background rather
                // than deepSlate.
                g.setColor(component.getBackground());
                g.fillRoundRect(2, 2, width - 4, height - 4, 5, 5);
                updateToggleIcon(((JToggleButton) component), ((JToggleButton) component).getActionCommand(), placement);
            }

            @Override
            public void paint(Graphics2D graphics2D, Object obj, int i, int i1) {
                paintByState(graphics2D, (Component) obj, i, i1);
            }
        };

   
        // This painter draws exactly what selectedPainter draws, so hover makes no visible change
        // while the button is selected.
        Painter selectedHoverPainter = new Painter() {

            public void paintByState(Graphics2D g, Component component, int width, int height) {
                Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
                if (placement != null) {
	                if (placement.equals(Placement.TOOLSBAR)) {
	                	paintCalloutWithPlacement(g, component, width, height,placement);
	                } else if (placement.equals(Placement.STUDY)) {
	                    paintCallout(g, component, width, height);
	                } else if (placement.equals(Placement.CUSTOM_NOTE) || placement.equals(Placement.INDICATORS_CONFIG)) {
	                    paintIconWithPlacement(g, component, width, height,placement);
	                } else {
	                    paintSquareBox(g, component, width, height);
	                }
                } else {
             paintSquareBox(g, component, width, height);
                }
            }

            private void paintIconWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                String iconName = (String) ((JComponent) component).getClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION");
                if (iconName == null) {
                    iconName = ((JToggleButton) component).getIcon().toString();
                    ((JComponent) component).putClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION", iconName);
                }
                updateToggleIcon(((JToggleButton) component), iconName, placement);
            }

            private void paintCallout(Graphics2D g, Component component, int width, int height) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(baseTextColor);
                g.fillRoundRect(0, 0, width, height, 5, 5);
                g.setColor(deepSlate);
                g.fillRoundRect(2, 2, width - 4, height - 4, 5, 5);
            }

            private void paintSquareBox(Graphics2D g, Component component, int width, int height) {
                paintCallout(g, component, width, height);
            }

            private void paintCalloutWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(baseTextColor);
                g.fillRoundRect(0, 0, width, height, 5, 5);
                g.setColor(component.getBackground());
                g.fillRoundRect(2, 2, width - 4, height - 4, 5, 5);
                updateToggleIcon(((JToggleButton) component), ((JToggleButton) component).getActionCommand(), placement);
            }

            @Override
            public void paint(Graphics2D graphics2D, Object obj, int i, int i1) {
                paintByState(graphics2D, (Component) obj, i, i1);
            }
        };


        // Disabled buttons get a disabledBorderColor ring around their own background. The toolbar
        // path draws no ring.
        Painter disabledPainter = new Painter() {

            public void paintByState(Graphics2D g, Component component, int width, int height) {
                Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
                if (placement != null) {
	                if (placement.equals(Placement.TOOLSBAR)) {
	                	paintCalloutWithPlacement(g, component, width, height,placement);
	                } else if (placement.equals(Placement.STUDY)) {
	                    paintCallout(g, component, width, height);
	                } else if (placement.equals(Placement.CUSTOM_NOTE) || placement.equals(Placement.INDICATORS_CONFIG)) {
	                    paintIconWithPlacement(g, component, width, height,placement);
	                } else {
	                    paintSquareBox(g, component, width, height);
	                }
                } else {
             paintSquareBox(g, component, width, height);
                }
            }

            private void paintIconWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                // Only in the disabled state do the note and indicator placements fill the
                // background before the icon is updated.
                g.setColor(component.getBackground());
                g.fillRoundRect(0, 0, width, height, 5, 5);
                String iconName = (String) ((JComponent) component).getClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION");
                if (iconName == null) {
                    iconName = ((JToggleButton) component).getIcon().toString();
                    ((JComponent) component).putClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION", iconName);
                }
                updateToggleIcon(((JToggleButton) component), iconName, placement);
            }

            private void paintCallout(Graphics2D g, Component component, int width, int height) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(disabledBorderColor);
                g.fillRoundRect(0, 0, width, height, 5, 5);
                g.setColor(component.getBackground());//background
                g.fillRoundRect(2, 2, width - 4, height - 4, 5, 5);
            }

            private void paintSquareBox(Graphics2D g, Component component, int width, int height) {
                paintCallout(g, component, width, height);
            }

            private void paintCalloutWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(component.getBackground());//background
                g.fillRoundRect(0, 0, width, height, 5, 5);
                updateToggleIcon(((JToggleButton) component), ((JToggleButton) component).getActionCommand(), placement);
            }

            @Override
            public void paint(Graphics2D graphics2D, Object obj, int i, int i1) {
                paintByState(graphics2D, (Component) obj, i, i1);
            }
        };


        // Disabled and selected uses a deepSlate inside, the same as enabled-selected, but with
        // the disabled ring colour.
        Painter disabledSelectedPainter = new Painter() {

            public void paintByState(Graphics2D g, Component component, int width, int height) {
                Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
                if (placement != null) {
	                if (placement.equals(Placement.TOOLSBAR)) {
	                	paintCalloutWithPlacement(g, component, width, height,placement);
	                } else if (placement.equals(Placement.STUDY)) {
	                    paintCallout(g, component, width, height);
	                } else if (placement.equals(Placement.CUSTOM_NOTE) || placement.equals(Placement.INDICATORS_CONFIG)) {
	                    paintIconWithPlacement(g, component, width, height,placement);
	                } else {
	                    paintSquareBox(g, component, width, height);
	                }
                } else {
             paintSquareBox(g, component, width, height);
                }
            }

            private void paintIconWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                String iconName = (String) ((JComponent) component).getClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION");
                if (iconName == null) {
                    iconName = ((JToggleButton) component).getIcon().toString();
                    ((JComponent) component).putClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION", iconName);
                }
                updateToggleIcon(((JToggleButton) component), iconName, placement);
            }

            private void paintCallout(Graphics2D g, Component component, int width, int height) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(disabledBorderColor);
                g.fillRoundRect(0, 0, width, height, 5, 5);
                g.setColor(deepSlate);
                g.fillRoundRect(2, 2, width - 4, height - 4, 5, 5);
            }

            private void paintSquareBox(Graphics2D g, Component component, int width, int height) {
                paintCallout(g, component, width, height);
            }

            private void paintCalloutWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                // Toolbar buttons use colorGray for the ring here, while the other placements use
                // disabledBorderColor.
                g.setColor(colorGray);
                g.fillRoundRect(0, 0, width, height, 5, 5);
                g.setColor(component.getBackground());//background
                g.fillRoundRect(2, 2, width - 4, height - 4, 5, 5);
                updateToggleIcon(((JToggleButton) component), ((JToggleButton) component).getActionCommand(), placement);
            }

            @Override
            public void paint(Graphics2D graphics2D, Object obj, int i, int i1) {
                paintByState(graphics2D, (Component) obj, i, i1);
            }
        };


        // Pressed fills solid frameColor with no ring, for both the callout and the toolbar paths.
        Painter pressedPainter = new Painter() {

            public void paintByState(Graphics2D g, Component component, int width, int height) {
                Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
                if (placement != null) {
	                if (placement.equals(Placement.TOOLSBAR)) {
	                	paintCalloutWithPlacement(g, component, width, height,placement);
	                } else if (placement.equals(Placement.STUDY)) {
	                    paintCallout(g, component, width, height);
	                } else if (placement.equals(Placement.CUSTOM_NOTE) || placement.equals(Placement.INDICATORS_CONFIG)) {
	                    paintIconWithPlacement(g, component, width, height,placement);
	                } else {
	                    paintSquareBox(g, component, width, height);
	                }
                } else {
             paintSquareBox(g, component, width, height);
                }
            }

            private void paintIconWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(frameColor);
                String iconName = (String) ((JComponent) component).getClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION");
                if (iconName == null) {
                    iconName = ((JToggleButton) component).getIcon().toString();
                    ((JComponent) component).putClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION", iconName);
                }
                updateToggleIcon(((JToggleButton) component), iconName, placement);
            }

            private void paintCallout(Graphics2D g, Component component, int width, int height) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(frameColor);
                g.fillRoundRect(0, 0, width, height, 5, 5);
            }

            private void paintSquareBox(Graphics2D g, Component component, int width, int height) {
                paintCallout(g, component, width, height);
            }

            private void paintCalloutWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(frameColor);
                g.fillRoundRect(0, 0, width, height, 5, 5);
                updateToggleIcon(((JToggleButton) component), ((JToggleButton) component).getActionCommand(), placement);
            }

            @Override
            public void paint(Graphics2D graphics2D, Object obj, int i, int i1) {
                paintByState(graphics2D, (Component) obj, i, i1);
            }
        };


        // Pressed and selected keeps the baseTextColor ring but shows the component's own
        // background inside it. This differs from plain selected, which uses deepSlate inside for
        // non-toolbar placements.
        Painter pressedSelectedPainter = new Painter() {

            public void paintByState(Graphics2D g, Component component, int width, int height) {
                Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
                if (placement != null) {
	                if (placement.equals(Placement.TOOLSBAR)) {
	                	paintCalloutWithPlacement(g, component, width, height,placement);
	                } else if (placement.equals(Placement.STUDY)) {
	                    paintCallout(g, component, width, height);
	                } else if (placement.equals(Placement.CUSTOM_NOTE) || placement.equals(Placement.INDICATORS_CONFIG)) {
	                    paintIconWithPlacement(g, component, width, height,placement);
	                } else {
	                    paintSquareBox(g, component, width, height);
	                }
                } else {
             paintSquareBox(g, component, width, height);
                }
            }

            private void paintIconWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                String iconName = (String) ((JComponent) component).getClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION");
                if (iconName == null) {
                    iconName = ((JToggleButton) component).getIcon().toString();
                    ((JComponent) component).putClientProperty("ICON_KEY_FOR_ICON_IDENTIFICATION", iconName);
                }
                updateToggleIcon(((JToggleButton) component), iconName, placement);
            }

            private void paintCallout(Graphics2D g, Component component, int width, int height) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(baseTextColor);
                g.fillRoundRect(0, 0, width, height, 5, 5);
                g.setColor(component.getBackground());//background
                g.fillRoundRect(2, 2, width - 4, height - 4, 5, 5);
            }

            private void paintSquareBox(Graphics2D g, Component component, int width, int height) {
                paintCallout(g, component, width, height);
            }

            private void paintCalloutWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(baseTextColor);
                g.fillRoundRect(0, 0, width, height, 5, 5);
                g.setColor(component.getBackground());//background
                g.fillRoundRect(2, 2, width - 4, height - 4, 5, 5);
                updateToggleIcon(((JToggleButton) component), ((JToggleButton) component).getActionCommand(), placement);
            }

            @Override
            public void paint(Graphics2D graphics2D, Object obj, int i, int i1) {
                paintByState(graphics2D, (Component) obj, i, i1);
            }
        };

        // The keys use the Nimbus-style "Component[State+State].property" form. Enabled and
        // Focused share the base painter, so focus alone does not change the background.
        defaults.put("ToggleButton[Enabled].backgroundPainter", basePainter);

        // Every Focused+X key maps to the same painter as plain X, so the painter chosen for a
        // state combination does not depend on focus.
        defaults.put("ToggleButton[Focused+MouseOver+Selected].backgroundPainter", selectedHoverPainter);

        defaults.put("ToggleButton[Focused+MouseOver].backgroundPainter", hoverPainter);

        defaults.put("ToggleButton[Focused+Pressed+Selected].backgroundPainter", pressedSelectedPainter);

        defaults.put("ToggleButton[Focused+Pressed].backgroundPainter", pressedPainter);

        defaults.put("ToggleButton[Focused+Selected].backgroundPainter", selectedPainter);

        defaults.put("ToggleButton[Focused].backgroundPainter", basePainter);

        defaults.put("ToggleButton[MouseOver+Selected].backgroundPainter", selectedHoverPainter);

        defaults.put("ToggleButton[MouseOver].backgroundPainter", hoverPainter);

        defaults.put("ToggleButton[Pressed+Selected].backgroundPainter", pressedSelectedPainter);

        defaults.put("ToggleButton[Pressed].backgroundPainter", pressedPainter);

        defaults.put("ToggleButton[Selected].backgroundPainter", selectedPainter);

        // Disabled+Selected has its own painter, but shares the disabled text colour with plain
        // Disabled.
        defaults.put("ToggleButton[Disabled+Selected].backgroundPainter", disabledSelectedPainter);

        defaults.put("ToggleButton[Disabled+Selected].textForeground", disabledTextColor);

        defaults.put("ToggleButton[Disabled].backgroundPainter", disabledPainter);

        defaults.put("ToggleButton[Disabled].textForeground", disabledTextColor);

        // These are the padding between the painted background and the content: 6 top and bottom,
        // 10 left and right.
        defaults.put("ToggleButton.contentMargins", new Insets(6, 10, 6, 10));

        // The UI class is registered by name, and the look-and-feel loads it by that name.
        // Renaming or moving NewBookmapToggleBtnUi without updating this entry stops it from being
        // used.
        defaults.put("ToggleButtonUI", NewBookmapToggleBtnUi.class.getName());
    }
}
