package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.Painter;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import velox.api.layer1.common.Log;
import velox.gui.laf.newbookmap.enums.Placement;

/**
 * Holds the shared palette and installs Nimbus-style keys of the form Component[State].property
 * into the look-and-feel defaults.
 */
public class BookmapUiDefaults {
    private static final Color darkPanelColor = new Color(35, 51, 59);
    private static final Color charcoal = new Color(67, 84, 92);
    private static final Color accentBlue = new Color(3, 169, 244);
    public static final Color colorSlate = new Color(69, 90, 100);
    public static final Color frost = new Color(174, 199, 211);
    public static final Color accentColor = new Color(67, 92, 104);
    public static final Color hoverColor2 = new Color(96, 122, 135);
    public static final Color deepSlate2 = new Color(78, 100, 110);
    public static final Color colorGray = new Color(115, 130, 138);
    public static final Color defaultTabColor = new Color(199, 214, 222);
    public static final Color brightCyan = new Color(132, 217, 255);
    /**
     * These aliases share the same Color instance as their source; they are not copies.
     */
    public static final Color frostAccent = frost;
    public static final Color activeAccentColor = accentBlue;
    /**
     * Static fields initialize in textual order. The field named here must already be initialized
     * above this line, or the alias receives null.
     */
    public static final Color colorBlueFocus = BookmapUiDefaults.brandBlueColor;
    public static final Color deepTealAccent = accentColor;
    public static final Color pressedIconColor = hoverColor2;
    private static final Color colorTableCellBackground = BookmapUiDefaults.slateGrey;
    public static final Color disabledTextColor = BookmapUiDefaults.stoneBlue;
    /**
     * Alpha 0, fully transparent.
     */
    public static final Color transparentColor = new Color(0, 0, 0, 0);
    public static final Color blinkingColor = BookmapUiDefaults.emeraldGreen;
    public static final Color azureAccent = BookmapUiDefaults.azureBlue;
    /**
     * 13 pixels top and bottom, none at the sides.
     */
    private static final Insets popupMargins = new Insets(13, 0, 13, 0);
    private static Dimension defaultSize = new Dimension(500, 200);
    private static final Random random = new Random();//NOSONAR;
    /**
     * Blank final: assigned exactly once during class initialization, before any install method
     * can read it.
     */
    private static final Painter<Component> componentPainter;
    private static final Painter<Component> backgroundPainter;
    /**
     * These images are read each time a painter runs, not captured when it is created. Reassigning
     * one changes what installed painters draw, and a null image makes its painter throw.
     */
    private static BufferedImage checkBoxNormalImage;
    private static BufferedImage checkActiveImage;
    private static BufferedImage checkBoxDisabledImage;
    private static BufferedImage checkBoxDisabledSelectedImage;
    private static BufferedImage checkBoxFocusedImage;
    private static BufferedImage checkBoxFocusedSelectedImage;
    private static BufferedImage radioIcon;
    private static BufferedImage radioActiveImage;
    private static BufferedImage radioDisabledImage;
    private static BufferedImage radioDisabledActiveImage;
    private static BufferedImage radioFocusedImage;
    private static BufferedImage radioFocusedSelectedImage;
    /**
     * Maps a toggle property name to a TreeMap of state name to Icon, filled lazily by
     * updateToggleIcon.
     */
    private static Map<Object, Object> customValues;
    private static final UIDefaults defaults;
    private static final RGBImageFilter hoverFilter;
    private static final RGBImageFilter pressedFilter;
    private static final RGBImageFilter dimFilter;

    /**
     * Builds the state icons for a toggle button on first use, caches them under propertyName, and
     * sets the icon that matches the button's current state. propertyName and iconType must be
     * non-null.
     */
    private static void updateToggleIcon(JToggleButton button, Object propertyName, Placement iconType) {
        // The cache is keyed only by propertyName, so the first button seen for a name fixes its
        // icons; later buttons sharing that name, a different iconType, or a later change to the
        // button's own icon are all ignored.
        if (!customValues.containsKey(propertyName)) {
            if (propertyName.equals("SHOW_TCP")) {
                // Load custom icons for TCP toggle button
                Map<String, Object> icons = new TreeMap<>();
                ImageIcon tcpEnabledNormal = null, tcpEnabledHover, tcpEnabledPressed, tcpEnabledDisabled, tcpDisabledNormal = null, tcpDisabledHover, tcpDisabledPressed, tcpDisabledDisabled = null;

                try {
                    tcpEnabledNormal = new ImageIcon(IconLoader.loadImage(ChartToolbar.TCP_ENABLED_ICON, BuildFlags.iconColor));
                } catch (IOException e) {
                    Log.error("Cannot load icon", e);
                }
                // All three variants come from the loaded image's producer, so they match its
                // size; only the filter differs.
                ImageProducer tcpEnabledNormalProducer = tcpEnabledNormal.getImage().getSource();
                tcpEnabledHover = new ImageIcon(button.createImage(new FilteredImageSource(tcpEnabledNormalProducer, hoverFilter)));
                tcpEnabledPressed = new ImageIcon(button.createImage(new FilteredImageSource(tcpEnabledNormalProducer, pressedFilter)));
                tcpEnabledDisabled = new ImageIcon(button.createImage(new FilteredImageSource(tcpEnabledNormalProducer, dimFilter)));

                try {
                    tcpDisabledNormal = new ImageIcon(IconLoader.loadImage(ChartToolbar.TCP_DISABLED_ICON, BuildFlags.iconColor));
                } catch (IOException e) {
                    Log.error("Cannot load icon", e);
                }
                ImageProducer tcpDisabledNormalProducer = tcpDisabledNormal.getImage().getSource();
                tcpDisabledHover = new ImageIcon(button.createImage(new FilteredImageSource(tcpDisabledNormalProducer, hoverFilter)));
                tcpDisabledPressed = new ImageIcon(button.createImage(new FilteredImageSource(tcpDisabledNormalProducer, pressedFilter)));
                tcpDisabledDisabled = new ImageIcon(button.createImage(new FilteredImageSource(tcpDisabledNormalProducer, dimFilter)));

                // Store icons in the icons map
                icons.put("iconNormalTcpEnabled", tcpEnabledNormal);
                icons.put("iconHoverTcpEnabled", tcpEnabledHover);
                icons.put("iconPressedTcpEnabled", tcpEnabledPressed);
                icons.put("iconDisabledTcpEnabled", tcpEnabledDisabled);
                icons.put("iconNormalTcpDisabled", tcpDisabledNormal);
                icons.put("iconHoverTcpDisabled", tcpDisabledHover);
                icons.put("iconPressedTcpDisabled", tcpDisabledPressed);
                icons.put("iconDisabledTcpDisabled", tcpDisabledDisabled);

                // Never rebuilt afterward for this property name.
                customValues.put(propertyName, icons);
            } else {
                //load custom icons for the toggle button
                Map<String, Object> icons = new TreeMap<>();
                // These start as null so that states a placement does not build still get stored
                // as null. TOOLSBAR fills no active icons, and its branch below never reads them.
                ImageIcon hoverIcon = null, pressedIcon = null, disabledIcon = null, activeNormalIcon = null, activeHoverIcon = null, activePressedIcon = null, activeDisabledIcon = null;

                Icon defaultIcon = button.getIcon();
                if (defaultIcon != null) {

                    // The button's icon must be an ImageIcon or null; any other Icon type throws
                    // ClassCastException. With a null icon, every entry stored below is null and
                    // the button ends up with no icon.
                    ImageProducer imageProducer = ((ImageIcon) defaultIcon).getImage().getSource();

                    //create the custom hover,pressed,disabled, active hover icons...
                    if (iconType.equals(Placement.TOOLSBAR)) {
                        //normal state icon -> hover only
                        hoverIcon = new ImageIcon(button.createImage(new FilteredImageSource(imageProducer, hoverFilter)));
                        //if the button is pressed
                        pressedIcon = new ImageIcon(button.createImage(new FilteredImageSource(imageProducer, pressedFilter)));
                        //if the button is disabled -> dim the default icon
                        disabledIcon = new ImageIcon(button.createImage(new FilteredImageSource(imageProducer, dimFilter)));

                    } else if (iconType.equals(Placement.CUSTOM_NOTE) || iconType.equals(Placement.INDICATORS_CONFIG)) {
                        //hover state of the button
                        hoverIcon = new ImageIcon(button.createImage(new FilteredImageSource(imageProducer, new ColorTintFilter(frostAccent))));
                        //if the button is pressed
                        pressedIcon = new ImageIcon(button.createImage(new FilteredImageSource(imageProducer, new ColorTintFilter(frostAccent))));
                        //if the button is disabled
                        disabledIcon = new ImageIcon(button.createImage(new FilteredImageSource(imageProducer, new ColorTintFilter(deepTealAccent))));
                        //active state of the button
                        activeNormalIcon = new ImageIcon(button.createImage(new FilteredImageSource(imageProducer, new ColorTintFilter(activeAccentColor))));
                        //active hover state of the button
                        activeHoverIcon = new ImageIcon(button.createImage(new FilteredImageSource(imageProducer, new ColorTintFilter(colorBlueFocus))));
                        //if the button is active pressed
                        activePressedIcon = new ImageIcon(button.createImage(new FilteredImageSource(imageProducer, new ColorTintFilter(colorBlueFocus))));
                        //if the button is active disabled
                        activeDisabledIcon = new ImageIcon(button.createImage(new FilteredImageSource(imageProducer, new ColorTintFilter(pressedIconColor))));
                    }
                }
                // The normal icon is the button's icon at the first call. This only works because
                // the map is built once, before this method has replaced that icon with one of the
                // filtered variants.
                icons.put("iconNormal", defaultIcon);
                icons.put("iconHover", hoverIcon);
                icons.put("iconPressed", pressedIcon);
                icons.put("iconDisabled", disabledIcon);
                icons.put("iconActiveNormal", activeNormalIcon);
                icons.put("iconActiveHover", activeHoverIcon);
                icons.put("iconActivePressed", activePressedIcon);
                icons.put("iconActiveDisabled", activeDisabledIcon);

                customValues.put(propertyName, icons);
            }
        }
        // For SHOW_TCP the toolbar's isTcpShown decides between the two icon sets; the button's
        // own selection only gates hover and pressed.
        if (propertyName.equals("SHOW_TCP")) {
            Map<String, Object> icons1 = (Map<String, Object>) customValues.get(propertyName);
            Icon normalIcon = (Icon) icons1.get("iconNormalTcpEnabled");
            Icon hoverIcon = (Icon) icons1.get("iconHoverTcpEnabled");
            Icon pressedIcon = (Icon) icons1.get("iconPressedTcpEnabled");
            Icon disabledIcon = (Icon) icons1.get("iconDisabledTcpEnabled");
            // The "active" variables hold the TCP-disabled icons, which are shown while TCP is
            // hidden.
            Icon activeNormalIcon = (Icon) icons1.get("iconNormalTcpDisabled");
            Icon activeHoverIcon = (Icon) icons1.get("iconHoverTcpDisabled");
            Icon activePressedIcon = (Icon) icons1.get("iconPressedTcpDisabled");
            Icon activeDisabledIcon = (Icon) icons1.get("iconDisabledTcpDisabled");

            // The button must sit exactly three parent levels below a ChartToolbar; any other
            // nesting fails here with a ClassCastException or NullPointerException.
            boolean isTcpShown = ((ChartToolbar) button.getParent().getParent().getParent()).isTcpShown();

            if (isTcpShown) {
                // Hover and pressed icons apply only while the button is selected. An unselected
                // button keeps its normal icon even under the mouse. The rollover test excludes
                // pressed, so pressed wins when both are set.
                if (button.isSelected() && button.getModel().isRollover() && !button.getModel().isPressed()) {
                    button.setIcon(hoverIcon);
                } else if (button.isSelected() && button.getModel().isPressed()) {
                    button.setIcon(pressedIcon);
                } else if (!button.isEnabled()) {
                    button.setIcon(disabledIcon);
                } else {
                    button.setIcon(normalIcon);
                }
            } else {
                if (button.isSelected() && button.getModel().isRollover() && !button.getModel().isPressed()) {
                    button.setIcon(activeHoverIcon);
                } else if (button.isSelected() && button.getModel().isPressed()) {
                    button.setIcon(activePressedIcon);
                } else if (!button.isEnabled()) {
                    button.setIcon(activeDisabledIcon);
                } else {
                    button.setIcon(activeNormalIcon);
                }
            }

        } else {
            Map<String, Object> icons2 = (Map<String, Object>) customValues.get(propertyName);
            Icon normalIcon = (Icon) icons2.get("iconNormal");
            Icon hoverIcon = (Icon) icons2.get("iconHover");
            Icon pressedIcon = (Icon) icons2.get("iconPressed");
            Icon disabledIcon = (Icon) icons2.get("iconDisabled");
            Icon activeNormalIcon = (Icon) icons2.get("iconActiveNormal");
            Icon activeHoverIcon = (Icon) icons2.get("iconActiveHover");
            Icon activePressedIcon = (Icon) icons2.get("iconActivePressed");
            Icon activeDisabledIcon = (Icon) icons2.get("iconActiveDisabled");

            if (iconType.equals(Placement.TOOLSBAR)) {
                if (button.isSelected() && button.getModel().isRollover() && !button.getModel().isPressed()) {
                    button.setIcon(hoverIcon);
                } else if (button.isSelected() && button.getModel().isPressed()) {
                    button.setIcon(pressedIcon);
                } else if (!button.isEnabled()) {
                    button.setIcon(disabledIcon);
                } else {
                    button.setIcon(normalIcon);
                }

            } else if (iconType.equals(Placement.CUSTOM_NOTE) || iconType.equals(Placement.INDICATORS_CONFIG)) {
                // A selected button uses the active set and an unselected one the plain set. Each
                // set has its own hover, pressed, disabled and normal step, in the same order.
                if (button.isSelected()) {
                    if (button.getModel().isRollover() && !button.getModel().isPressed()) {
                        button.setIcon(activeHoverIcon);
                    } else if (button.getModel().isPressed()) {
                        button.setIcon(activePressedIcon);
                    } else if (!button.isEnabled()) {
                        button.setIcon(activeDisabledIcon);
                    } else {
                        button.setIcon(activeNormalIcon);
                    }
                } else {
                    if (button.getModel().isRollover() && !button.getModel().isPressed()) {
                        button.setIcon(hoverIcon);
                    } else if (button.getModel().isPressed()) {
                        button.setIcon(pressedIcon);
                    } else if (!button.isEnabled()) {
                        button.setIcon(disabledIcon);
                    } else {
                        button.setIcon(normalIcon);
                    }
                }
            }
        }
    }

    /**
     * Installs one centered-image painter per radio button state; every painter first fills the
     * area with transparentColor.
     */
    private static void installRadioButtonDefaults() {
        Painter radioEnabledPainter = (Painter<Component>) (g, component, width, height) -> {
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            // Centers the image with integer division, e.g. a 17x17 area and a 12x12 image give (8
            // - 6, 8 - 6) = (2, 2). An image larger than the area gets a negative offset and is
            // clipped.
            g.drawImage(radioIcon, (width / 2) - (radioIcon.getWidth() / 2), (height / 2) - (radioIcon.getHeight() / 2), null);
        };

        Painter radioFocusedSelectedMouseOverPainter = (Painter<Component>) (g, component, width, height) -> {
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            g.drawImage(radioFocusedSelectedImage, (width / 2) - (radioFocusedSelectedImage.getWidth() / 2),
                    (height / 2) - (radioFocusedSelectedImage.getHeight() / 2), null);
        };

        Painter radioFocusedMouseOverPainter = (Painter<Component>) (g, component, width, height) -> {
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            g.drawImage(radioFocusedImage, (width / 2) - (radioFocusedImage.getWidth() / 2),
                    (height / 2) - (radioFocusedImage.getHeight() / 2), null);
        };

        Painter radioSelectedPainter = (Painter<Component>) (g, component, width, height) -> {
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            g.drawImage(radioActiveImage,
                    (width / 2) - (radioActiveImage.getWidth() / 2), (height / 2) - (radioActiveImage.getHeight() / 2), null);
        };

        Painter radioDisabledSelectedPainter = (Painter<Component>) (g, component, width, height) -> {
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            g.drawImage(radioDisabledActiveImage, (width / 2) - (radioDisabledActiveImage.getWidth() / 2),
                    (height / 2) - (radioDisabledActiveImage.getHeight() / 2), null);
        };

        Painter radioDisabledPainter = (Painter<Component>) (g, component, width, height) -> {
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            g.drawImage(radioDisabledImage, (width / 2) - (radioDisabledImage.getWidth() / 2),
                    (height / 2) - (radioDisabledImage.getHeight() / 2), null);
        };
        // Set defaults for RadioButton
        defaults.put("RadioButton[Enabled].iconPainter", radioEnabledPainter);
        // Focused, MouseOver and Pressed states all reuse the two focused images. Only Enabled,
        // Selected and the Disabled states have images of their own.
        defaults.put("RadioButton[Focused+MouseOver+Selected].iconPainter", radioFocusedSelectedMouseOverPainter);
        defaults.put("RadioButton[Focused+MouseOver].iconPainter", radioFocusedMouseOverPainter);
        defaults.put("RadioButton[Focused+Pressed+Selected].iconPainter", radioFocusedSelectedMouseOverPainter);
        defaults.put("RadioButton[Focused+Pressed].iconPainter", radioFocusedMouseOverPainter);
        defaults.put("RadioButton[Focused+Selected].iconPainter", radioFocusedSelectedMouseOverPainter);
        defaults.put("RadioButton[Focused].iconPainter", radioFocusedMouseOverPainter);
        defaults.put("RadioButton[MouseOver+Selected].iconPainter", radioFocusedSelectedMouseOverPainter);
        defaults.put("RadioButton[MouseOver].iconPainter", radioFocusedMouseOverPainter);
        defaults.put("RadioButton[Pressed+Selected].iconPainter", radioFocusedSelectedMouseOverPainter);
        defaults.put("RadioButton[Pressed].iconPainter", radioFocusedMouseOverPainter);
        defaults.put("RadioButton[Selected].iconPainter", radioSelectedPainter);
        defaults.put("RadioButton[Disabled+Selected].iconPainter", radioDisabledSelectedPainter);
        defaults.put("RadioButton[Disabled].iconPainter", radioDisabledPainter);

        defaults.put("RadioButton[Disabled].textForeground", disabledTextColor);

        // One painter serves every state, so a state change never alters the radio button's
        // background.
        defaults.put("RadioButton.backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[Enabled].backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[Focused+MouseOver+Selected].backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[Focused+MouseOver].backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[Focused+Pressed+Selected].backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[Focused+Pressed].backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[Focused+Selected].backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[Focused].backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[MouseOver+Selected].backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[MouseOver].backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[Pressed+Selected].backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[Pressed].backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[Selected].backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[Disabled+Selected].backgroundPainter", backgroundPainter);
        defaults.put("RadioButton[Disabled].backgroundPainter", backgroundPainter);

        // A 2-pixel margin on every side around the radio button content.
        defaults.put("RadioButton.contentMargins", new Insets(2, 2, 2, 2));
    }

    /**
     * Written to UIManager, not to defaults. Text and highlighted text are both white, and
     * background and highlight are both charcoal.
     */
    private static void installTextDefaults() {
        UIManager.put("text", Color.WHITE);
        UIManager.put("textBackground", charcoal);
        UIManager.put("textHighlight", charcoal);
        UIManager.put("textHighlightText", Color.WHITE);
        UIManager.put("textInactiveText", disabledTextColor);
    }

    /**
     * Uses the same scheme as the radio buttons: Focused, MouseOver and Pressed share the focused
     * images, and each state maps to a centered image painter.
     */
    private static void installCheckBoxDefaults() {
        Painter checkEnabledPainter = (Painter<Component>) (g, component, width, height) -> {
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            g.drawImage(checkBoxNormalImage, (width / 2) - (checkBoxNormalImage.getWidth() / 2),
                    (height / 2) - (checkBoxNormalImage.getHeight() / 2), null);
        };

        Painter checkSelectedPainter = (Painter<Component>) (g, component, width, height) -> {
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            g.drawImage(checkActiveImage, (width / 2) - (checkActiveImage.getWidth() / 2),
                    (height / 2) - (checkActiveImage.getHeight() / 2), null);
        };

        Painter checkFocusedSelectedPainter = (Painter<Component>) (g, component, width, height) -> {
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            g.drawImage(checkBoxFocusedSelectedImage, (width / 2) - (checkBoxFocusedSelectedImage.getWidth() / 2),
                    (height / 2) - (checkBoxFocusedSelectedImage.getHeight() / 2), null);
        };

        Painter checkFocusedMouseOverPainter = (Painter<Component>) (g, component, width, height) -> {
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            g.drawImage(checkBoxFocusedImage, (width / 2) - (checkBoxFocusedImage.getWidth() / 2),
                    (height / 2) - (checkBoxFocusedImage.getHeight() / 2), null);
        };

        Painter checkDisabledSelectedPainter = (Painter<Component>) (g, component, width, height) -> {
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            g.drawImage(checkBoxDisabledSelectedImage, (width / 2) - (checkBoxDisabledSelectedImage.getWidth() / 2),
                    (height / 2) - (checkBoxDisabledSelectedImage.getHeight() / 2), null);
        };

        Painter checkDisabledPainter = (Painter<Component>) (g, component, width, height) -> {
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            g.drawImage(checkBoxDisabledImage, (width / 2) - (checkBoxDisabledImage.getWidth() / 2),
                    (height / 2) - (checkBoxDisabledImage.getHeight() / 2), null);
        };

        // Set defaults for CheckBox

        defaults.put("CheckBox[Enabled].iconPainter", checkEnabledPainter);
        defaults.put("CheckBox[Selected].iconPainter", checkSelectedPainter);
        defaults.put("CheckBox[Focused].iconPainter", checkFocusedMouseOverPainter);
        defaults.put("CheckBox[Focused+Selected].iconPainter", checkFocusedSelectedPainter);
        defaults.put("CheckBox[Focused+MouseOver+Selected].iconPainter", checkFocusedSelectedPainter);
        defaults.put("CheckBox[Focused+MouseOver].iconPainter", checkFocusedMouseOverPainter);
        defaults.put("CheckBox[MouseOver+Selected].iconPainter", checkFocusedSelectedPainter);
        defaults.put("CheckBox[MouseOver].iconPainter", checkFocusedMouseOverPainter);
        defaults.put("CheckBox[Focused+Pressed+Selected].iconPainter", checkFocusedSelectedPainter);
        defaults.put("CheckBox[Focused+Pressed].iconPainter", checkFocusedMouseOverPainter);
        defaults.put("CheckBox[Pressed+Selected].iconPainter", checkFocusedSelectedPainter);
        defaults.put("CheckBox[Pressed].iconPainter", checkFocusedMouseOverPainter);
        defaults.put("CheckBox[Disabled+Selected].iconPainter", checkDisabledSelectedPainter);
        defaults.put("CheckBox[Disabled].iconPainter", checkDisabledPainter);

        defaults.put("CheckBox[Disabled].textForeground", disabledTextColor);

        defaults.put("CheckBox.backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[Enabled].backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[Selected].backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[Focused].backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[Focused+Selected].backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[Focused+MouseOver+Selected].backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[Focused+MouseOver].backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[MouseOver+Selected].backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[MouseOver].backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[Focused+Pressed+Selected].backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[Focused+Pressed].backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[Pressed+Selected].backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[Pressed].backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[Disabled+Selected].backgroundPainter", backgroundPainter);
        defaults.put("CheckBox[Disabled].backgroundPainter", backgroundPainter);
    }

    /**
     * Nimbus derives other colors from nimbusFocus and nimbusLightBackground, so changing either
     * shifts more than these entries. Keys under bookmap. are app-specific and must match, string
     * for string, whatever reads them.
     */
    private static void installCommonDefaults() {
        // The general background and nimbusLightBackground share one color.
        defaults.put("background", colorTableCellBackground);
        defaults.put("bookmap.rewind.background", darkPanelColor);
        UIManager.put("nimbusFocus", Color.WHITE);
        UIManager.put("nimbusLightBackground", colorTableCellBackground);
        defaults.put("bookmap.rewind_panel_pin_hover.color", brightCyan);
        defaults.put("bookmap.instrument_tab.default.color", defaultTabColor);
        // The same color as activeAccentColor.
        defaults.put("bookmap.instrument_tab.selected.color", accentBlue);
        defaults.put("bookmap.instrument_tab.hover.color", Color.WHITE);
        defaults.put("bookmap.instrument_tab_separator.color", colorSlate);
        defaults.put("bookmap.blinking.color", blinkingColor);
    }
}
