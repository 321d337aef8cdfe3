/*
 * Builds a Swing theme. Static colours, two embedded fonts and loaded images feed the painters,
 * insets and class names that install() writes into the look-and-feel defaults table captured at
 * class load, plus some UIManager entries. Most painters decide what to draw at paint time, from
 * the state key they are registered under, the component's background, and client properties such
 * as Placement, ButtonKind, ConfigSection, FrameMode and MessageType. Toggle-button painters also
 * swap icons through updateToggleIcon, which caches filtered icon sets in customValues. Static
 * initialization must succeed first, and install() belongs after the look and feel is chosen and
 * before components are built.
 */
package velox.bookmap;

import com.jtattoo.plaf.acryl.AcrylDefaultTheme;
import com.jtattoo.plaf.acryl.AcrylLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.awt.image.RGBImageFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.Painter;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;
import velox.gui.laf.newbookmap.enums.Placement;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapButtonUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapCheckBoxMenuItemUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapCheckBoxUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapEditorPaneUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapFormattedTextFieldUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapLabelUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapListUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapMenuBarUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapMenuItemUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapPanelUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapPasswordFieldUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapProgressBarUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapRadioButtonMenuItemUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapRadioButtonUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapRootPaneUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapScrollBarUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapScrollPaneUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapSliderUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapTabbedPaneUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapTableUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapTextAreaUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapTextFieldUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapTextPaneUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapToolBarUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapTreeUi;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.plaf.SpinnerUI;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapComboBoxUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapPopupMenuSeparatorUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapSpinnerUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapTableHeaderUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapToggleBtnUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapToolTipUi;

public class BookmapUiDefaults {
    /**
     * Base palette. Many fields further down are aliases that hold these same objects rather than
     * new ones. Color is immutable, so one instance can back any number of defaults entries and
     * painters without any of them affecting the others.
     */
    private final static Color darkPanelColor = new Color(35, 51, 59);
    private final static Color colorSlateDark = new Color(75, 90, 100);
    private final static Color colorSlateMid = new Color(61, 79, 88);
    private final static Color brightBlue = new Color(0x0b86dc);
    private final static Color mediumBlue = new Color(0x0b86bf);
    private final static Color mutedSlate = new Color(0x59666d);
    private final static Color darkColor = new Color(0x485c66);
    private final static Color steelBlue = new Color(96, 125, 139);
    private final static Color accentBlue = new Color(0x03a9f4);
    /**
     * This is accentBlue at alpha 180 of 255, roughly 71 % opaque. Anything drawn with it lets the
     * layer underneath show through.
     */
    private final static Color accentBlueTranslucent = new Color(3, 169, 244, 180);
    private final static Color nearBlack = new Color(38, 50, 56);
    private final static Color charcoal = new Color(67, 84, 92);
    /**
     * This is the frame colour for text fields whose MessageType client property is ERROR. Both
     * the enabled and the focused text-field painters switch to it, while the disabled painter
     * ignores the message type and keeps darkColor.
     */
    private final static Color errorColor = new Color(198, 123, 123);
    private final static Color lightSlate = new Color(119, 136, 144);
    private final static Color midSlate = new Color(102, 120, 130);
    private final static Color azureBlue = new Color(0x1496f1);
    private final static Color paleBlue = new Color(0x74d0ff);
    /**
     * This is the outer ring colour of disabled toggle-button callouts, both selected and
     * unselected. The inner fill differs between those two painters: component background versus
     * deepSlate.
     */
    private final static Color disabledBorderColor = new Color(101, 117, 125);
    private final static Color deepSlate = new Color(52, 67, 74);
    private final static Color slateGrey = new Color(55, 71, 79);
    private final static Color emeraldGreen = new Color(0x2ecc71);
    private final static Color bluishGrey = new Color(0x546e7a);
    private final static Color stoneBlue = new Color(0x71909e);
    private final static Color colorSlateLight = new Color(79, 103, 115);
    private final static Color tealSlate = new Color(66, 92, 104);
    private final static Color smokeSlate = new Color(88, 106, 117);
    public static final Color colorSlate = new Color(69, 90, 100);
    /**
     * Reached through the frostAccent alias. It tints the hover and pressed icon variants of
     * CUSTOM_NOTE and INDICATORS_CONFIG toggle buttons through ColorTintFilter.
     */
    public static final Color frost = new Color(174, 199, 211);
    public static final Color brandBlueColor = new Color(0x008ac9);
    public static final Color accentColor = new Color(67, 92, 104);
    /**
     * Reached as pressedIconColor and disabledSelectedIconColor. It tints the active-disabled
     * variant of icon-placement toggle buttons and the disabled-selected icon built by
     * applyFilteredIcons.
     */
    public static final Color hoverColor2 = new Color(0x607a87);
    public static final Color deepSlate2 = new Color(0x4e646e);
    public static final Color colorPaleGray = new Color(0xb5c3ca);
    public static final Color darkSteel = new Color(60, 76, 84);
    public static final Color colorGray = new Color(115, 130, 138);
    public static final Color defaultTabColor = new Color(199, 214, 222);
    /**
     * Passing a white pixel through hoverFilter yields exactly this value, 0x84d9ff, because that
     * filter scales red to 0x84/0xFF and green to 0xd9/0xFF of their input.
     */
    public static final Color brightCyan = new Color(0x84d9ff);
    /**
     * Aliases start here. Each holds the same object as the field it names, and chains are
     * possible: rolloverIconColor → baseTextColor → accentBlue (0x03a9f4). An alias must stay
     * below its target, because a static initializer that names a later static field by its simple
     * name is an illegal forward reference and does not compile.
     */
    public static final Color white = Color.WHITE;
    public static final Color frostAccent = frost;
    public static final Color activeAccentColor = accentBlue;
    public static final Color colorBlueFocus = brandBlueColor;
    public static final Color deepTealAccent = accentColor;
    public static final Color pressedIconColor = hoverColor2;
    /**
     * This same object is written as the "background" default by installCommonDefaults. As a
     * result, hasDefaultBackground treats any component whose background is (55, 71, 79) as using
     * the theme default, and the painters then substitute their own state colours.
     */
    private static final Color colorTableCellBackground = slateGrey;
    private static final Color bluishGreyAlt = bluishGrey;
    public static final Color stoneBlueRef = stoneBlue;
    /**
     * Fully transparent. Filling with it under the default source-over composite leaves the
     * destination pixels unchanged. Painters use it to clear an area without covering what the
     * parent painted underneath.
     */
    public static final Color transparentColor = new Color(0, 0, 0, 0);
    public static final Color midSlateAlt = midSlate;
    public static final Color charcoalAlt = charcoal;
    public static final Color blinkingColor = emeraldGreen;
    public static final Color paleAccent = paleBlue;
    public static final Color azureAccent = azureBlue;
    /**
     * This alias is the fallback separator colour in componentPainter, used when neither MINOR nor
     * INDICATORS_CONFIG is set on the component.
     */
    private static final Color deepSlateRef = deepSlate2;
    private static final Color inkAlt = colorSlateMid;
    private static final Color colorSlateAlt = smokeSlate;
    private static final Color colorDividerBackground = darkPanelColor;
    private static final Color colorTableSelection = darkSteel;
    private static final Color colorTableAlternateRow = colorGray;
    private static final Color colorTableSelectedBackground = Color.WHITE;
    private static final Color colorTableSelectedText = mediumBlue;
    /**
     * Despite the alias, this is colorSlateLight (79, 103, 115). The pressed button painter uses
     * it for default-background buttons.
     */
    private static final Color mediumBlueAccent = colorSlateLight;
    private static final Color denimAlt = tealSlate;
    private static final Color disabledColor = colorSlateMid;
    private static final Color hoverColor = colorSlateMid;
    private static final Color inkQuaternary = deepSlate2;
    private static final Color iconTintColor = colorSlateMid;
    /**
     * This is mediumBlue 0x0b86bf. It fills the inside of disabled tab areas and of unselected
     * disabled tabs, within a 2 px bluish-grey frame.
     */
    private static final Color colorTabSelectedFill = mediumBlue;
    private static final Color frameColor = colorSlateLight;
    private static final Color denimSecondary = mediumBlue;
    /**
     * This is nearBlack (38, 50, 56). It is the band colour of a hovered scroll-bar thumb.
     */
    private static final Color colorTabSelectedEdge = nearBlack;
    private static final Color colorScrollEnabled = colorSlateMid;
    private static final Color colorScrollDisabled = steelBlue;
    private static final Color colorScrollThumbEdge = steelBlue;
    private static final Color pressedBorderColor = brandBlueColor;
    private static final Color iconColor = Color.WHITE;
    private static final Color charcoalSecondary = charcoal;
    public static final Color whiteOpaque = Color.WHITE;
    /**
     * White at alpha 220 of 255, about 86 % opacity.
     */
    public static final Color overlayColor = new Color(255, 255, 255, 220);
    /**
     * This is accentBlue under another name. It forms the 2 px outer ring of selected,
     * selected-hover and pressed-selected toggle buttons.
     */
    private static final Color baseTextColor = accentBlue;
    public static final Color disabledIconColor = denimAlt;
    public static final Color disabledSelectedIconColor = pressedIconColor;
    /**
     * Through colorTableSelectedText this is mediumBlue 0x0b86bf. applyFilteredIcons tints the
     * pressed icon with it.
     */
    public static final Color mediumBlueAccentTwo = colorTableSelectedText;
    public static final Color rolloverIconColor = baseTextColor;
    public static final Color oceanSecondary = colorBlueFocus;
    public static final Color selectedIconColor = activeAccentColor;

    /**
     * This colour is shared by the disabled textForeground keys set throughout the file and by
     * textInactiveText in installTextDefaults.
     */
    public static final Color disabledTextColor = stoneBlue;

    /**
     * Same RGB as mediumSlate and mutedSlate (0x59666d = 89, 102, 109). Color.equals compares
     * values, so any of the three matches the others in an equality test even though they are
     * distinct objects.
     */
    private static final Color panelGrayColor = new Color(89, 102, 109);

    public static final Color darkSlateColor = new Color(69, 90, 100);

    public static final Color deepSlateColor = new Color(67, 92, 104);

    private static final Color whiteColor = Color.WHITE;
    private static final Color mediumSlate = new Color(89,102,109);
    /**
     * Public and mutable. fillSwatches adds 17 pairs during class initialization, and
     * pickRandomColorPair draws from whatever the list holds when it is called.
     */
    public static List<ColorPair> colorPairs = new ArrayList<>();

    /**
     * Insets take top, left, bottom, right. checkBoxMargins therefore pads 2 px above and below
     * and nothing at the sides. These instances go straight into the defaults table rather than as
     * copies.
     */
    private static final Insets checkBoxMargins = new Insets(2, 0, 2, 0);
    private static final Insets zeroMargins = new Insets(0, 0, 0, 0);
    /**
     * 11 px top, 14 left, 10 bottom, 13 right. Radio-button and check-box menu items share this
     * one instance as their content margins.
     */
    private static final Insets menuMargins = new Insets(11, 14, 10, 13);
    private static final Insets popupMargins = new Insets(13, 0, 13, 0);
    /**
     * Not final. setDefaultSize swaps in the caller's object, and getDefaultSize hands back
     * whichever object is stored, 500×200 until replaced.
     */
    private static Dimension defaultSize = new Dimension(500, 200);
    public static final Insets dialogInsets = new Insets(30, 45, 30, 45);

    /**
     * Both fonts are assigned exactly once, in the static block below, at 14 pt.
     * installFontDefaults spreads only the medium face over the component font keys; the bold face
     * is only registered with the graphics environment.
     */
    public static final Font baseFont;
    public static final Font robotoBold;
    /**
     * One generator serves both pickRandomColorPair and generateRandomColorPair. It is created in
     * the static block, before the fonts.
     */
    private static final Random random;

    static {
        random = new Random();
        // A font failure aborts class initialization with ExceptionInInitializerError. After that,
        // every later use of this class fails with NoClassDefFoundError, not just font lookups.
        // The path has no leading slash because ClassLoader resources are resolved from the
        // classpath root. deriveFont(14.0f) sets a 14 pt size. The catch below must throw so
        // that both final fonts are definitely assigned.
        try (InputStream mediumStream = BookmapUiDefaults.class.getClassLoader().getResourceAsStream("resources/fonts/roboto/RobotoBm-Medium.ttf");
             InputStream boldStream = BookmapUiDefaults.class.getClassLoader().getResourceAsStream("resources/fonts/roboto/RobotoBm-Bold.ttf")) {
            baseFont = Font.createFont(Font.TRUETYPE_FONT, mediumStream).deriveFont(14.0f);
            robotoBold = Font.createFont(Font.TRUETYPE_FONT, boldStream).deriveFont(14.0f);
        } catch (FontFormatException | IOException e) {
            throw new RuntimeException("Faild to load fonts", e);
        }
        // fillSwatches is called here, after colorPairs was created at its own declaration,
        // because static initializers run in source order. If this block were moved above the
        // colorPairs declaration, the call would hit a null list and class initialization would
        // fail.
        fillSwatches();
    }

    /**
     * Paints nothing. It is registered as the scroll-pane border painter for both enabled states,
     * so scroll panes get no border from the look and feel, focused or not. The raw Painter type
     * makes paint take an Object, which is cast to Component.
     */
    private final static Painter<Component> emptyPainter = new Painter() {

        public void paintComponent(Graphics2D g, Component c, int width, int height) {

        }

        @Override
        public void paint(Graphics2D g, Object object, int width, int height) {
            paintComponent(g, (Component)object, width, height);
        }

    };

    /**
     * Separator line painter, shared by plain separators and popup-menu separators. The
     * ConfigSection client property picks the colour: MINOR gives colorSlateMid, INDICATORS_CONFIG
     * gives smokeSlate, anything else 0x4e646e. The line is always 1 px tall at the top of the
     * area, whatever height is passed. The component must be a JComponent for the client-property
     * casts.
     */
    private final static Painter<Component> componentPainter = new Painter() {

        public void paintComponent(Graphics2D g, Component c, int width, int height) {
            Placement placement = (Placement) ((JComponent) c).getClientProperty(Placement.class);
            ConfigSection configSection = (ConfigSection) ((JComponent) c).getClientProperty(ConfigSection.class);
            if (configSection != null && configSection.equals(ConfigSection.MINOR)) {
                g.setColor(inkAlt);
            } else if (configSection != null && configSection.equals(ConfigSection.INDICATORS_CONFIG)) {
                g.setColor(colorSlateAlt);
            } else {
                g.setColor(deepSlateRef);
            }
            // Placement.TOOLSBAR draws a fixed 30 px segment starting 5 px in. For any width that
            // segment covers x 5..34 and does not scale; any other placement spans the full width.
            if (placement != null && placement.equals(Placement.TOOLSBAR)) {
                g.fillRect(5, 0, 30, 1);
            } else {
                g.fillRect(0, 0, width, 1);
            }
        }

        @Override
        public void paint(Graphics2D g, Object object, int width, int height) {
            paintComponent(g, (Component)object, width, height);
        }

    };

    /**
     * Delegates to paintBackground. It is shared by enabled tab areas, editor panes, and every
     * radio-button and check-box background key.
     */
    private final static Painter<Component> backgroundPainter = new Painter() {

        public void paintComponent(Graphics2D g, Component c, int width, int height) {
            paintBackground(g, c, width, height);
        }

        @Override
        public void paint(Graphics2D g, Object object, int width, int height) {
            paintComponent(g, (Component)object, width, height);
        }

    };

    /**
     * A component whose background equals the "background" default gets a fully transparent fill,
     * which draws nothing, so the parent shows through. Any other background is filled over the
     * whole area. Example: a check box left at (55, 71, 79) stays see-through, while one set to
     * red paints a red rectangle.
     */
    private static void paintBackground(Graphics2D g, Component c, int width, int height) {
        if (hasDefaultBackground(c)) {
            g.setColor(transparentColor);
        } else {
            g.setColor(c.getBackground());
        }
        g.fillRect(0, 0, width, height);
    }

    /**
     * These images are loaded by loadImages during install() and read by the check-box,
     * radio-button and menu-item painters only when painting. Those painters therefore rely on
     * install() having run and on the loads having succeeded.
     */
    private static BufferedImage checkBoxNormalImage = null;
    private static BufferedImage checkActiveImage = null;
    private static BufferedImage checkBoxDisabledImage = null;
    private static BufferedImage checkBoxDisabledSelectedImage = null;
    private static BufferedImage checkBoxFocusedImage = null;
    private static BufferedImage checkBoxFocusedSelectedImage = null;

    private static BufferedImage radioIcon = null;
    private static BufferedImage radioActiveImage = null;
    private static BufferedImage radioDisabledImage = null;
    private static BufferedImage radioDisabledActiveImage = null;
    private static BufferedImage radioFocusedImage = null;
    private static BufferedImage radioFocusedSelectedImage = null;
    /**
     * Option-pane icons, filled by loadImages. errorIcon and warningIcon are public for use
     * outside dialogs. Any of the four stays null if an earlier load threw.
     */
    public static Icon errorIcon = null;
    private static Icon informationIcon = null;
    private static Icon questionIcon = null;
    public static Icon warningIcon = null;
    /**
     * Icon cache for updateToggleIcon. The key is the SHOW_TCP string, a toolbar button's action
     * command, or a captured icon string; the value is a map from state name to icon. Entries are
     * added once and never replaced or removed here. As a TreeMap it needs mutually comparable
     * keys, and every key used in this class is a String.
     */
    private static Map<Object, Object> customValues = new TreeMap<Object, Object>();
    /**
     * Captured once, when the class initializes: getLookAndFeelDefaults returns the table of the
     * look and feel current at that moment. If the look and feel changes afterwards, every
     * defaults.put in this class still writes into the old table. The target look and feel must
     * therefore be set before this class is first touched.
     */
    private static final UIDefaults defaults = UIManager.getLookAndFeelDefaults();

    // Image filters: the hover and pressed filters scale two channels to tint the icon, the dim filter halves all channels
    private static final RGBImageFilter hoverFilter = new RGBImageFilter() {
        @Override
        public int filterRGB(int x, int y, int rgb) {
            // Unpacks the ARGB int into 8-bit channels, alpha in the top byte and blue in the
            // lowest. The return statement repacks the same layout.
            int alpha = (rgb >> 24) & 0xFF;
            int red   = (rgb >> 16) & 0xFF;
            int green = (rgb >> 8) & 0xFF;
            int blue  = (rgb >> 0) & 0xFF;
            
            // Worked example: a white pixel (255, 255, 255) becomes (132, 217, 255). Blue and
            // alpha pass through untouched, so transparent icon edges stay transparent.
            red = (int) ((double)red * 0x84 / 0xFF);
            green = (int) ((double)green * 0xd9 / 0xFF);

            // Every scale factor is at most 1, so each channel stays within 0..255. No shifted
            // value spills into its neighbour when the channels are OR-ed back together.
            return  (alpha << 24) | (red << 16) | (green << 8) | (blue << 0);
        }
    };

    private static final RGBImageFilter pressedFilter = new RGBImageFilter() {
        @Override
        public int filterRGB(int x, int y, int rgb) {
            int alpha = (rgb >> 24) & 0xFF;
            int red   = (rgb >> 16) & 0xFF;
            int green = (rgb >> 8) & 0xFF;
            int blue  = (rgb >> 0) & 0xFF;
            
            // A white pixel becomes (3, 169, 255). Because the scaling is multiplicative, dark
            // pixels stay dark and only bright parts of the icon pick up the tint.
            red = (int) ((double)red * 0x03 / 0xFF);
            green = (int) ((double)green * 0xa9 / 0xFF);

            return  (alpha << 24) | (red << 16) | (green << 8) | (blue << 0);
        }
    };

    private static final RGBImageFilter dimFilter = new RGBImageFilter() {
        @Override
        public int filterRGB(int x, int y, int rgb) {
            int alpha = (rgb >> 24) & 0xFF;
            int red   = (rgb >> 16) & 0xFF;
            int green = (rgb >> 8) & 0xFF;
            int blue  = (rgb >> 0) & 0xFF;

            // Each colour channel is halved with truncation: 255 → 127, 1 → 0. Alpha is kept, so
            // (200, 100, 50) opaque becomes (100, 50, 25) opaque.
            return  (alpha << 24) | ((int)(red * 0.5) << 16) | ((int)(green * 0.5) << 8) | ((int)(blue * 0.5) << 0);
        }
    };
    
    /**
     * Writes every theme entry in a fixed order. Call it once, after the look and feel is chosen
     * and before components are created, since registered painters and delegate classes reach only
     * components built or updated afterwards. Steps that read shared values must follow the ones
     * that set them: putOptionPaneIcons needs loadImages, and painters comparing against
     * "background" need installCommonDefaults to have run before any painting.
     */
    public static void install() {
        // AWT reads this property to skip erasing heavyweight component backgrounds before a
        // repaint. The custom painters then draw over the previous frame instead of over a cleared
        // colour.
        System.setProperty("sun.awt.noerasebackground", "true");
        try {
            // Runs before anything reads the images. A failure is logged and installation
            // continues; images not yet loaded stay null and the corresponding option-pane keys
            // end up removed.
            loadImages();
        } catch (IOException e) {
            Log.error("Image loading failed", e);
        }
        // Fonts come first. On macOS installFontDefaults only registers the fonts and returns
        // before touching any font key.
        installFontDefaults();
        // Puts the "background" reference colour that hasDefaultBackground compares against, along
        // with several application-level colour keys.
        installCommonDefaults();
        installPainters();
        installTextDefaults();
        installCheckBoxDefaults();
        installRadioButtonDefaults();
        installToggleButtonPainters();
        installComboBoxDefaults();
        installSpinnerDefaults();
        BookmapLafDefaults.installSliderPainters();
        BookmapLafDefaults.installProgressBarPainters();
        // Menu entries come in through installMenuDefaults, which also adds the radio-button,
        // check-box and popup-separator menu entries defined in this class.
        installMenuDefaults();
        installTextFieldDefaults();
        installPasswordFieldDefaults();
        installFormattedTextFieldDefaults();
        installTextPaneDefaults();
        installEditorPaneDefaults();
        installLabelDefaults();
        installToolTipDefaults();
        installTextAreaDefaults();
        installListDefaults();
        installScrollBarPainters();
        installTabbedPanePainters();
        installTablePainters();
        installSplitPanePainters();
        putSeparatorPainters();
        putScrollPanePainters();
        putCheckBoxMargins();
        putOptionPaneIcons();
        // Besides the root-pane and panel delegates, this sets the JTattoo Acryl default theme.
        // That call changes a static setting of AcrylLookAndFeel, not just this defaults table.
        setupRootAndPanel();
        putBorderColors();
        // UI delegate names are registered near the end. Components created after install() get
        // the custom delegates; components that already exist keep their current delegate until
        // updateUI is called on them.
        registerUiClasses();
        // Only on macOS: adds copy, cut, paste and select-all keystrokes on the menu-shortcut
        // modifier. The input maps are fetched by key from UIManager, so the bindings go into the
        // maps stored under those keys rather than into any one component.
        if (SystemUtils.IS_OS_MAC) {
            bindClipboardShortcuts((InputMap)UIManager.get("EditorPane.focusInputMap"));
            bindClipboardShortcuts((InputMap)UIManager.get("FormattedTextField.focusInputMap"));
            bindClipboardShortcuts((InputMap)UIManager.get("PasswordField.focusInputMap"));
            bindClipboardShortcuts((InputMap)UIManager.get("TextField.focusInputMap"));
            bindClipboardShortcuts((InputMap)UIManager.get("TextPane.focusInputMap"));
            bindClipboardShortcuts((InputMap)UIManager.get("TextArea.focusInputMap"));
            bindClipboardShortcuts((InputMap)UIManager.get("Table.ancestorInputMap"));
            bindClipboardShortcuts((InputMap)UIManager.get("Tree.focusInputMap"));
        }
    }

    /**
     * Application-specific border keys. The tiny border pairs colorGray for its outer line with
     * (55, 71, 79) for its inner part, the same colour as the default background.
     */
    private static void putBorderColors() {
        defaults.put("bookmap.header_border.color", colorSlateDark);
        defaults.put("bookmap.tiny_border.color", colorGray);
        defaults.put("bookmap.tiny_border_inner_part.color", colorTableCellBackground);
    }

    /**
     * Each entry maps a Swing UI class ID to a delegate class name. UIDefaults.getUI loads that
     * class by name and calls its static createUI when a component installs its UI, so a wrong
     * name surfaces only at that point. Table header, combo box, spinner, toggle button, popup
     * separator, tool tip, root pane and panel delegates are registered in their own methods.
     */
    private static void registerUiClasses() {
        defaults.put("ButtonUI", NewBookmapButtonUi.class.getName());
        defaults.put("CheckBoxMenuItemUI", NewBookmapCheckBoxMenuItemUi.class.getName());
        defaults.put("CheckBoxUI", NewBookmapCheckBoxUi.class.getName());
        defaults.put("EditorPaneUI", NewBookmapEditorPaneUi.class.getName());
        defaults.put("FormattedTextFieldUI", NewBookmapFormattedTextFieldUi.class.getName());
        defaults.put("LabelUI", NewBookmapLabelUi.class.getName());
        defaults.put("ListUI", NewBookmapListUi.class.getName());
        defaults.put("MenuBarUI", NewBookmapMenuBarUi.class.getName());
        defaults.put("MenuItemUI", NewBookmapMenuItemUi.class.getName());
        defaults.put("PasswordFieldUI", NewBookmapPasswordFieldUi.class.getName());
        defaults.put("ProgressBarUI", NewBookmapProgressBarUi.class.getName());
        defaults.put("RadioButtonMenuItemUI", NewBookmapRadioButtonMenuItemUi.class.getName());
        defaults.put("RadioButtonUI", NewBookmapRadioButtonUi.class.getName());
        defaults.put("ScrollBarUI", NewBookmapScrollBarUi.class.getName());
        defaults.put("ScrollPaneUI", NewBookmapScrollPaneUi.class.getName());
        defaults.put("SliderUI", NewBookmapSliderUi.class.getName());
        defaults.put("TabbedPaneUI", NewBookmapTabbedPaneUi.class.getName());
        defaults.put("TableUI", NewBookmapTableUi.class.getName());
        defaults.put("TextAreaUI", NewBookmapTextAreaUi.class.getName());
        defaults.put("TextFieldUI", NewBookmapTextFieldUi.class.getName());
        defaults.put("TextPaneUI", NewBookmapTextPaneUi.class.getName());
        defaults.put("ToolBarUI", NewBookmapToolBarUi.class.getName());
        defaults.put("TreeUI", NewBookmapTreeUi.class.getName());
    }

    /**
     * 17 pairs in five blank-line-separated groups, each pairing a background colour with white
     * text. It is called once from the static block; a second call would append another 17 copies
     * and change the draw odds of pickRandomColorPair.
     */
    private static void fillSwatches() {
        colorPairs.add(new ColorPair(new Color(0x083045), Color.WHITE));
        colorPairs.add(new ColorPair(new Color(0x0d3c55), Color.WHITE));
        colorPairs.add(new ColorPair(new Color(0x3a6378), Color.WHITE));
        colorPairs.add(new ColorPair(new Color(0xbba036), Color.WHITE));

        colorPairs.add(new ColorPair(new Color(0x107895), Color.WHITE));
        colorPairs.add(new ColorPair(new Color(0x1286a8), Color.WHITE));
        colorPairs.add(new ColorPair(new Color(0x1395ba), Color.WHITE));

        colorPairs.add(new ColorPair(new Color(0xc2561a), Color.WHITE));
        colorPairs.add(new ColorPair(new Color(0xda611e), Color.WHITE));
        colorPairs.add(new ColorPair(new Color(0xf16c20), Color.WHITE));

        colorPairs.add(new ColorPair(new Color(0x829254), Color.WHITE));
        colorPairs.add(new ColorPair(new Color(0x92a660), Color.WHITE));
        colorPairs.add(new ColorPair(new Color(0xa2b86c), Color.WHITE));
        colorPairs.add(new ColorPair(new Color(0xb5c588), Color.WHITE));

        colorPairs.add(new ColorPair(new Color(0x9a2515), Color.WHITE));
        colorPairs.add(new ColorPair(new Color(0xac2a1a), Color.WHITE));
        colorPairs.add(new ColorPair(new Color(0xc02e1d), Color.WHITE));
    }

    /**
     * The root-pane and panel delegates are registered here rather than in registerUiClasses. The
     * two colour keys are application-specific: a dark info-panel background and the default
     * background reused for drag mode.
     */
    private static void setupRootAndPanel() {
        AcrylLookAndFeel.setTheme(new AcrylDefaultTheme());
        defaults.put("RootPaneUI", NewBookmapRootPaneUi.class.getName());
        defaults.put("PanelUI", NewBookmapPanelUi.class.getName());
        defaults.put("bookmap.info_panel.background", darkPanelColor);
        defaults.put("panel.drag_mode.background", colorTableCellBackground);
    }

    /**
     * Any of these icons may be null if loadImages threw before reaching it. UIDefaults.put with a
     * null value removes the key rather than storing null.
     */
    private static void putOptionPaneIcons() {
        defaults.put("OptionPane.errorIcon", errorIcon);
        defaults.put("OptionPane.informationIcon", informationIcon);
        defaults.put("OptionPane.questionIcon", questionIcon);
        defaults.put("OptionPane.warningIcon", warningIcon);
    }

    /**
     * Both enabled states map to the empty painter, so a focused scroll pane draws no focus border
     * either.
     */
    private static void putScrollPanePainters() {
        defaults.put("ScrollPane[Enabled+Focused].borderPainter", emptyPainter);
        defaults.put("ScrollPane[Enabled].borderPainter", emptyPainter);
    }

    /**
     * Loads in a fixed order and stops at the first IOException. Images loaded before the failure
     * keep their values, the rest stay null, and install() logs the failure and carries on. The
     * four option-pane images are wrapped in ImageIcon, while the twelve check and radio images
     * stay BufferedImage because the painters use getWidth and getHeight to centre them.
     */
    private static void loadImages() throws IOException {
        checkBoxNormalImage = IconLoader.loadImage("resources/icons/newBookmapLAF/button/check.png");
        checkActiveImage = IconLoader.loadImage("resources/icons/newBookmapLAF/button/check_active.png");
        checkBoxDisabledImage = IconLoader.loadImage("resources/icons/newBookmapLAF/button/check_disabled.png");
        checkBoxDisabledSelectedImage = IconLoader.loadImage("resources/icons/newBookmapLAF/button/check_disabled_active.png");
        checkBoxFocusedImage = IconLoader.loadImage("resources/icons/newBookmapLAF/button/check_hover.png");
        checkBoxFocusedSelectedImage = IconLoader.loadImage("resources/icons/newBookmapLAF/button/check_hover_active.png");

        radioIcon = IconLoader.loadImage("resources/icons/newBookmapLAF/button/radio.png");
        radioActiveImage = IconLoader.loadImage("resources/icons/newBookmapLAF/button/radio_active.png");
        radioDisabledImage = IconLoader.loadImage("resources/icons/newBookmapLAF/button/radio_disabled.png");
        radioDisabledActiveImage = IconLoader.loadImage("resources/icons/newBookmapLAF/button/radio_disabled_active.png");
        radioFocusedImage = IconLoader.loadImage("resources/icons/newBookmapLAF/button/radio_hover.png");
        radioFocusedSelectedImage = IconLoader.loadImage("resources/icons/newBookmapLAF/button/radio_hover_active.png");

        errorIcon = new ImageIcon(IconLoader.loadImage("resources/icons/newBookmapLAF/errorIcon.png"));
        informationIcon = new ImageIcon(IconLoader.loadImage("resources/icons/newBookmapLAF/informationIcon.png"));
        questionIcon = new ImageIcon(IconLoader.loadImage("resources/icons/newBookmapLAF/questionIcon.png"));
        warningIcon = new ImageIcon(IconLoader.loadImage("resources/icons/newBookmapLAF/warningIcon.png"));
    }

    /**
     * Separator painting does not depend on state: both enabled and disabled use componentPainter,
     * whose colour comes only from client properties.
     */
    private static void putSeparatorPainters() {
        Painter componentPainter = BookmapUiDefaults.componentPainter;
        defaults.put("Separator[Enabled].backgroundPainter", componentPainter);
        defaults.put("Separator[Disabled].backgroundPainter", componentPainter);
    }

    /**
     * The CheckBox entry uses the shared 2 px top/bottom margins instance; the RadioButton margins
     * are a separate 2 px all-round Insets.
     */
    private static void putCheckBoxMargins() {
        defaults.put("CheckBox.contentMargins", checkBoxMargins);
    }


    /**
     * Registers both fonts with the local graphics environment so they can be found by family
     * name. registerFont returns false when a font of that name is already registered; the result
     * is only logged and has no other effect.
     */
    private static void installFontDefaults() {
        boolean baseFontRegistered = GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(baseFont);
        boolean boldFontRegistered = GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(robotoBold);
        Log.info("Font registration result: " + baseFontRegistered + "," + boldFontRegistered);
        // On macOS the method stops after registration, so every font key keeps the value the look
        // and feel already had.
        if (SystemUtils.IS_OS_MAC) {
            return;
        }
        // Every key below receives the same Font instance, the 14 pt medium face. A component that
        // needs another size must derive a new Font, and deriveFont always returns a new object
        // rather than altering this one.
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


    /**
     * Divider look: the background painter fills solid darkSteel (60, 76, 84) through
     * colorTableSelection. Each foreground painter then fills the divider's own background colour
     * inset by 4 px, leaving a 4 px darkSteel rim.
     */
    private static void installSplitPanePainters() {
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
        // Example for a 10×300 divider: the inner fill is fillRect(4, 4, 2, 292), covering x 4..5
        // and y 4..295, so only a 2 px strip of the component colour shows.
        Painter p2 = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(component.getBackground());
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
        // p2 serves vertical enabled dividers and p3 the other enabled dividers. Both draw the
        // same 4 px inset fill with the component background.
        defaults.put("SplitPane:SplitPaneDivider[Enabled+Vertical].foregroundPainter", p2);
        defaults.put("SplitPane:SplitPaneDivider[Enabled].foregroundPainter", p3);
        defaults.put("SplitPane:SplitPaneDivider[Enabled].backgroundPainter", p1);
    }


    /**
     * Sets cell colours, a blank padding border, state-dependent header painters, editor and
     * sort-icon painters, and table sizes. The sizes go to the UIManager developer layer, not the
     * look-and-feel table.
     */
    private static void installTablePainters() {
        // One border object serves both focused and unfocused cells, so focus never changes how a
        // cell looks. It paints nothing and only reserves 10 px on every side. getBorderInsets
        // returns a clone, so a caller that adjusts the returned Insets leaves the shared value
        // intact.
        Border separatorBorder = new Border() {
            Insets insets = new Insets(10, 10, 10, 10);

            @Override
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            }

            @Override
            public Insets getBorderInsets(Component c) {
                return (Insets)this.insets.clone();
            }

            @Override
            public boolean isBorderOpaque() {
                return false;
            }
        };
        // A key of the form Table:"Table.cellRenderer" targets the named child, here the cell
        // renderer. Cells get (55, 71, 79), alternate rows colorGray, and selected cells white
        // with 0x0b86bf text.
        defaults.put("Table:\"Table.cellRenderer\".background", colorTableCellBackground);
        defaults.put("Table.alternateRowColor", colorTableAlternateRow);
        defaults.put("Table[Enabled+Selected].textBackground", colorTableSelectedBackground);
        defaults.put("Table.cellNoFocusBorder", separatorBorder);
        defaults.put("Table.focusCellHighlightBorder", separatorBorder);
        defaults.put("Table[Enabled+Selected].textForeground", colorTableSelectedText);
        // Fills from x = 1 for width − 2, leaving a 1 px unpainted column at each side, so
        // adjacent header cells show a 2 px seam. GL_TABLE placement uses the darker colorSlateMid
        // instead of colorSlateLight. Only a JComponent can carry the placement property; any
        // other component gets the default colour.
        Painter normalHeaderPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                Placement placement = null;
                if (component instanceof JComponent) {
                    JComponent jc = (JComponent)component;
                    placement = (Placement)jc.getClientProperty(Placement.class);
                }

                if (placement != null && placement.equals(Placement.GL_TABLE)) {
                    g.setColor(BookmapUiDefaults.colorSlateMid);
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
        // Same geometry as the normal header. GL_TABLE headers lighten to colorGray and all others
        // turn accentBlue. It serves mouse-over, focused, disabled and disabled-sorted headers.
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
        // Draws an accentBlue ring 2 px thick inside the side seams. For a 100×25 cell the outer
        // fill covers x 1..98, y 0..24 and the inner fill covers x 3..96, y 2..22, so 2 px of blue
        // remain on each of the four sides.
        Painter sortedHeaderPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(BookmapUiDefaults.accentBlue);
                g.fillRect(1, 0, width - 2, height);
                g.setColor(BookmapUiDefaults.colorSlateLight);
                g.fillRect(3, 2, width - 2 - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        // The cell editor gets a solid colorSlateLight fill in both its enabled and focused
        // states, so focus does not change the editor background.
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

        // Height is scaled by 1.4 before halving, which places the triangle about 0.7 × height
        // down instead of centred. For height 25, correctedHeight is 35 and half of it 17, giving
        // points (w/2 − 4, 19), (w/2, 14), (w/2 + 4, 19). The result is an 8 px wide, 5 px tall
        // white triangle pointing up.
        Painter ascendingIconPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component component, int width, int height) {
                RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHints(hints);
                g2.setColor(Color.WHITE);
                int correctedHeight = (int)((double)height * 1.4D);
                g2.fillPolygon(new int[]{width / 2 - 4, width / 2, width / 2 + 4}, new int[]{correctedHeight / 2 + 2, correctedHeight / 2 - 3, correctedHeight / 2 + 2}, 3);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        // Same placement with the apex below. For height 25 the y values are 15, 20, 15, so the
        // triangle points down and spans the same 5 px band shifted one pixel up.
        Painter descendingIconPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component component, int width, int height) {
                RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHints(hints);
                g2.setColor(Color.WHITE);
                int correctedHeight = (int)((double)height * 1.4D);
                g2.fillPolygon(new int[]{width / 2 - 4, width / 2, width / 2 + 4}, new int[]{correctedHeight / 2 - 2, correctedHeight / 2 + 3, correctedHeight / 2 - 2}, 3);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };

        // Disabled, mouse-over and focused headers share the highlighted painter. Only the sorted
        // enabled states draw the ring; a disabled sorted header gets the flat highlight instead.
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
        // These four go through UIManager.put, the developer layer. That layer is consulted before
        // the look-and-feel table and is kept across a look-and-feel switch. Rows are 30 px,
        // headers 25 px, and alignment 0 is SwingConstants.CENTER.
        defaults.put("TableHeaderUI", NewBookmapTableHeaderUi.class.getName());
        UIManager.put("Table.rowHeight", 30);
        UIManager.put("Table.columnWidth", 60);
        UIManager.put("TableHeader.textHorizontalAlignment", 0);
        UIManager.put("TableHeader.height", 25);
    }


    private static void installTabbedPanePainters() {
        // Base tab look, reused by both selected painters: the whole area in (55, 71, 79), then
        // colorSlateLight inset 1 px at each side, leaving a dark 1 px edge left and right. It
        // serves enabled, hovered and pressed unselected tabs alike, so hover shows only through
        // the text colour.
        Painter normalTabPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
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


        // Selected variants add a 4 px bar along the bottom; for a 30 px tall tab it covers y
        // 26..29 inside the same 1 px side edges. Focused, hovered and pressed selected tabs use
        // brandBlueColor 0x008ac9, while plain [Selected] uses the brighter accentBlue through
        // selectedPaneTabPainter.
        Painter selectedTabPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                // Calls the normalTabPainter local captured from the enclosing method, so a change
                // to the base tab drawing also changes both selected looks.
                normalTabPainter.paint(g, component, width, height);
                g.setColor(BookmapUiDefaults.brandBlueColor);
                g.fillRect(1, height - 4, width - 2, 4);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };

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

        // Used for the disabled tab area and for unselected disabled tabs: a 2 px bluish-grey
        // frame around a 0x0b86bf fill. For a 100×30 area the inner fill is (2, 2, 96, 26).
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

        // Disabled selected tab: the same 2 px bluish-grey frame, but filled with colorSlateDark
        // (75, 90, 100) instead of blue.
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

        // Enabled, hovered and pressed tab areas use backgroundPainter. They are transparent while
        // the tabbed pane keeps the default background and otherwise fill with its own colour.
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
        // Text colours: disabled tabs and areas in stoneBlue, enabled unselected tabs in
        // colorPaleGray, and hovered, pressed or selected tabs in white.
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
        // Each tab gets 8 px above and below and 35 px at each side around its label. The content
        // area and the tab area get no margins, so tabs sit flush against the content.
        defaults.put("TabbedPane:TabbedPaneTab.contentMargins", new Insets(8, 35, 8, 35));
        defaults.put("TabbedPane:TabbedPaneTabArea.contentMargins", new Insets(0, 0, 0, 0));
    }


    /**
     * Scroll-bar parts are flat fills. The arrow buttons are sized to 5 with no gap to the track,
     * and their foreground painter fills a solid rectangle, so no arrow glyph is drawn.
     */
    private static void installScrollBarPainters() {
        Painter scrollButtonArrowPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                // The enabled flag is read at paint time, which lets this one painter serve all
                // four button states: enabled gives colorSlateMid, disabled gives steelBlue.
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
        // Fills the thumb with the track colour, then draws a steelBlue band 4 px in from the top
        // and bottom of the painted area, so the thumb shows as a narrower bar on the track. For
        // height 16 the band covers y 4..11.
        Painter scrollThumbPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(BookmapUiDefaults.colorScrollEnabled);
                g.fillRect(0, 0, width, height);
                g.setColor(BookmapUiDefaults.colorScrollThumbEdge);
                g.fillRect(0, 4, width, height - 8);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        // The hover variant keeps the same geometry and only swaps the band to nearBlack through
        // colorTabSelectedEdge.
        Painter scrollThumbHoverPainter = new Painter() {
            public void paintByState(Graphics2D g, Component component, int width, int height) {
                g.setColor(BookmapUiDefaults.colorScrollEnabled);
                g.fillRect(0, 0, width, height);
                g.setColor(BookmapUiDefaults.colorTabSelectedEdge);
                g.fillRect(0, 4, width, height - 8);
            }

            @Override
            public void paint(Graphics2D g, Object component, int width, int height) {
                this.paintByState(g, (Component)component, width, height);
            }
        };
        // No gap between the arrow buttons and the track at either end.
        defaults.put("ScrollBar.decrementButtonGap", 0);
        defaults.put("ScrollBar.incrementButtonGap", 0);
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


    /**
     * Framed like the text fields: a 2 px border, panelGrayColor when enabled and darkColor when
     * disabled, around a (55, 71, 79) interior. For a 150×200 list the interior is (2, 2, 146,
     * 196).
     */
    private static void installListDefaults() {
        Painter enabledPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(panelGrayColor);
                g2.fillRect(0, 0, width, height);

                g2.setColor(colorTableCellBackground);
                g2.fillRect(2, 2, width - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter disabledPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(darkColor);
                g2.fillRect(0, 0, width, height);

                g2.setColor(colorTableCellBackground);
                g2.fillRect(2, 2, width - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        defaults.put("List[Disabled].backgroundPainter", disabledPainter);
        defaults.put("List[Enabled].backgroundPainter", enabledPainter);

        // Selected rows and both cell-renderer background states use panelGrayColor (89, 102,
        // 109), so a selected row matches the enabled frame colour.
        defaults.put("List[Selected].textBackground", panelGrayColor);

        defaults.put("List:\"List.cellRenderer\"[Disabled].background", panelGrayColor);
        defaults.put("List:\"List.cellRenderer\"[Disabled].textForeground", disabledTextColor);
        defaults.put("List:\"List.cellRenderer\"[Enabled].background", panelGrayColor);
    }


    private static void installTextAreaDefaults() {
        // The three text-area painters differ only in frame colour: panelGrayColor when enabled,
        // colorGray when selected, darkColor when disabled. A frame is drawn only for WITH_FRAME;
        // no FrameMode or any other value fills the whole area with the component background. The
        // cast requires a JComponent.
        Painter enabledPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                FrameMode frame = (FrameMode)((JComponent)object).getClientProperty(FrameMode.class);

                // a 2px frame is drawn only when the component asks for it
                if (frame != null && frame == FrameMode.WITH_FRAME) {
                    g2.setColor(panelGrayColor);
                    g2.fillRect(0, 0, width, height);

                    g2.setColor(object.getBackground());
                    g2.fillRect(2, 2, width - 4, height - 4);
                } else {
                    g2.setColor(object.getBackground());
                    g2.fillRect(0, 0, width, height);
                }
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter selectedPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                FrameMode frame = (FrameMode)((JComponent)object).getClientProperty(FrameMode.class);

                if (frame != null && frame == FrameMode.WITH_FRAME) {
                    g2.setColor(colorGray);
                    g2.fillRect(0, 0, width, height);

                    g2.setColor(object.getBackground());
                    g2.fillRect(2, 2, width - 4, height - 4);
                } else {
                    g2.setColor(object.getBackground());
                    g2.fillRect(0, 0, width, height);
                }
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter disabledPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                FrameMode frame = (FrameMode)((JComponent)object).getClientProperty(FrameMode.class);

                if (frame != null && frame == FrameMode.WITH_FRAME) {
                    g2.setColor(darkColor);
                    g2.fillRect(0, 0, width, height);

                    g2.setColor(object.getBackground());
                    g2.fillRect(2, 2, width - 4, height - 4);
                } else {
                    g2.setColor(object.getBackground());
                    g2.fillRect(0, 0, width, height);
                }
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        // A null value removes the key from the table. These states lose their border painter, and
        // the plain [Disabled] state loses its background painter; only the NotInScrollPane
        // disabled variant keeps one.
        defaults.put("TextArea[Disabled+NotInScrollPane].borderPainter", null);
        defaults.put("TextArea[Focused+NotInScrollPane].borderPainter", null);
        defaults.put("TextArea[Disabled].backgroundPainter", null);

        defaults.put("TextArea[Enabled+NotInScrollPane].borderPainter", null);
        defaults.put("TextArea[Enabled+NotInScrollPane].backgroundPainter", enabledPainter);

        defaults.put("TextArea[Enabled].backgroundPainter", enabledPainter);
        defaults.put("TextArea[Selected].backgroundPainter", selectedPainter);
        defaults.put("TextArea[Disabled+NotInScrollPane].backgroundPainter", disabledPainter);

        // The selection highlight is charcoal (67, 84, 92) with white selected text, matching the
        // textHighlight pair set in installTextDefaults.
        defaults.put("TextArea[Selected].textBackground", charcoal);
        defaults.put("TextArea[Disabled+NotInScrollPane].textForeground", disabledTextColor);
        defaults.put("TextArea[Disabled].textForeground", disabledTextColor);
        defaults.put("TextArea[Selected].textForeground", Color.WHITE);
    }


    /**
     * The custom tool-tip delegate is registered only on Windows; on other systems tool tips keep
     * the delegate the look and feel already maps.
     */
    private static void installToolTipDefaults() {
        if (SystemUtils.IS_OS_WINDOWS)
            defaults.put("ToolTipUI", NewBookmapToolTipUi.class.getName());
    }


    /**
     * Only the disabled label colour is set here; enabled label text is left to the table.
     */
    private static void installLabelDefaults() {
        defaults.put("Label[Disabled].textForeground", disabledTextColor);
    }


    /**
     * Editor panes paint through backgroundPainter. They are transparent when their background is
     * the default and otherwise fill with their own colour, with no frame in either state.
     */
    private static void installEditorPaneDefaults() {
        defaults.put("EditorPane[Disabled].backgroundPainter", backgroundPainter);
        defaults.put("EditorPane[Enabled].backgroundPainter", backgroundPainter);

        defaults.put("EditorPane[Selected].textBackground", charcoal);

        defaults.put("EditorPane[Selected].textForeground", Color.WHITE);
        defaults.put("EditorPane[Disabled].textForeground", disabledTextColor);
    }


    /**
     * Same frame scheme as the text fields: 2 px panelGrayColor when enabled, colorGray when
     * focused or selected, darkColor when disabled, each around the component background. For a
     * 200×28 field the interior is (2, 2, 196, 24).
     */
    private static void installPasswordFieldDefaults() {
        Painter enabledPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(panelGrayColor);
                g2.fillRect(0, 0, width, height);

                g2.setColor(object.getBackground());
                g2.fillRect(2, 2, width - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter selectedPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(colorGray);
                g2.fillRect(0, 0, width, height);

                g2.setColor(object.getBackground());
                g2.fillRect(2, 2, width - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter disabledPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(darkColor);
                g2.fillRect(0, 0, width, height);

                g2.setColor(object.getBackground());
                g2.fillRect(2, 2, width - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        // The three border painters are removed, so the framed background painters give the only
        // outline in every state.
        defaults.put("PasswordField[Disabled].borderPainter", null);
        defaults.put("PasswordField[Enabled].borderPainter", null);
        defaults.put("PasswordField[Focused].borderPainter", null);
        defaults.put("PasswordField[Enabled].backgroundPainter", enabledPainter);
        defaults.put("PasswordField[Enabled+Focused].backgroundPainter", selectedPainter);
        defaults.put("PasswordField[Selected].backgroundPainter", selectedPainter);
        defaults.put("PasswordField[Disabled].backgroundPainter", disabledPainter);

        defaults.put("PasswordField[Selected].textForeground", Color.WHITE);
        defaults.put("PasswordField[Disabled].textForeground", disabledTextColor);
    }


    /**
     * [Selected] reuses the enabled painter. Only keyboard focus switches the formatted field's
     * frame to colorGray, unlike the password field, where selection also does.
     */
    private static void installFormattedTextFieldDefaults() {
        Painter enabledPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(panelGrayColor);
                g2.fillRect(0, 0, width, height);

                g2.setColor(object.getBackground());
                g2.fillRect(2, 2, width - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter focusedPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(colorGray);
                g2.fillRect(0, 0, width, height);

                g2.setColor(object.getBackground());
                g2.fillRect(2, 2, width - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter disabledPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(darkColor);
                g2.fillRect(0, 0, width, height);

                g2.setColor(object.getBackground());
                g2.fillRect(2, 2, width - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        defaults.put("FormattedTextField[Selected].backgroundPainter", enabledPainter);
        defaults.put("FormattedTextField[Disabled].backgroundPainter", disabledPainter);
        defaults.put("FormattedTextField[Enabled].backgroundPainter", enabledPainter);
        defaults.put("FormattedTextField[Focused].backgroundPainter", focusedPainter);

        defaults.put("FormattedTextField[Enabled].borderPainter", null);
        defaults.put("FormattedTextField[Focused].borderPainter", null);
        defaults.put("FormattedTextField[Disabled].borderPainter", null);

        defaults.put("FormattedTextField[Selected].textForeground", Color.WHITE);
        defaults.put("FormattedTextField[Disabled].textForeground", disabledTextColor);
    }


    /**
     * Text panes get only enabled and disabled frames; no focused or selected painter is set here,
     * so focus is not marked by a frame colour.
     */
    private static void installTextPaneDefaults() {
        Painter enabledPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(panelGrayColor);
                g2.fillRect(0, 0, width, height);

                g2.setColor(object.getBackground());
                g2.fillRect(2, 2, width - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter disabledPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(darkColor);
                g2.fillRect(0, 0, width, height);

                g2.setColor(object.getBackground());
                g2.fillRect(2, 2, width - 4, height - 4);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        defaults.put("TextPane[Disabled].backgroundPainter", disabledPainter);
        defaults.put("TextPane[Enabled].backgroundPainter", enabledPainter);
        defaults.put("TextPane[Disabled].textForeground", disabledTextColor);
    }


    /**
     * Each check-icon painter clears with the transparent colour, then centres one preloaded image
     * at x = width/2 − imageWidth/2, with integer division. For a 20 px cell and a 14 px image
     * that is 10 − 7 = 3. The images are read when painting, so loadImages must already have set
     * them.
     */
    private static void installRadioButtonMenuItemDefaults() {
        Painter radioPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(transparentColor);
                g2.fillRect(0, 0, width, height);

                g2.drawImage(radioIcon, width / 2 - radioIcon.getWidth() / 2, height / 2 - radioIcon.getHeight() / 2, null);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter focusedPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(transparentColor);
                g2.fillRect(0, 0, width, height);

                g2.drawImage(radioFocusedImage, width / 2 - radioFocusedImage.getWidth() / 2, height / 2 - radioFocusedImage.getHeight() / 2, null);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter activePainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(transparentColor);
                g2.fillRect(0, 0, width, height);

                g2.drawImage(radioActiveImage, width / 2 - radioActiveImage.getWidth() / 2, height / 2 - radioActiveImage.getHeight() / 2, null);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter focusedSelectedPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(transparentColor);
                g2.fillRect(0, 0, width, height);

                g2.drawImage(radioFocusedSelectedImage, width / 2 - radioFocusedSelectedImage.getWidth() / 2, height / 2 - radioFocusedSelectedImage.getHeight() / 2, null);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter disabledPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(transparentColor);
                g2.fillRect(0, 0, width, height);

                g2.drawImage(radioDisabledImage, width / 2 - radioDisabledImage.getWidth() / 2, height / 2 - radioDisabledImage.getHeight() / 2, null);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter disabledActivePainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(transparentColor);
                g2.fillRect(0, 0, width, height);

                g2.drawImage(radioDisabledActiveImage, width / 2 - radioDisabledActiveImage.getWidth() / 2, height / 2 - radioDisabledActiveImage.getHeight() / 2, null);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        // Hovered menu items, selected or not, get a flat colorSlateMid (61, 79, 88) background
        // through the shared iconTintColor alias.
        Painter tintPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(iconTintColor);
                g2.fillRect(0, 0, width, height);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        // The shared menuMargins give 11/14/10/13 px of padding, and 15 px separate the check icon
        // from the text.
        defaults.put("RadioButtonMenuItem.contentMargins", menuMargins);
        defaults.put("RadioButtonMenuItem.textIconGap", 15);
        defaults.put("RadioButtonMenuItem[MouseOver].checkIconPainter", focusedPainter);
        defaults.put("RadioButtonMenuItem[Disabled].checkIconPainter", disabledPainter);
        defaults.put("RadioButtonMenuItem[Enabled].checkIconPainter", radioPainter);
        defaults.put("RadioButtonMenuItem[MouseOver+Selected].checkIconPainter", focusedSelectedPainter);
        defaults.put("RadioButtonMenuItem[Disabled+Selected].checkIconPainter", disabledActivePainter);
        defaults.put("RadioButtonMenuItem[Enabled+Selected].checkIconPainter", activePainter);

        defaults.put("RadioButtonMenuItem[MouseOver].backgroundPainter", tintPainter);
        defaults.put("RadioButtonMenuItem[MouseOver+Selected].backgroundPainter", tintPainter);

        // The null removes the enabled text-colour key from the table; disabled items get
        // stoneBlue.
        defaults.put("RadioButtonMenuItem[Enabled].textForeground", null);
        defaults.put("RadioButtonMenuItem[Disabled].textForeground", disabledTextColor);
    }


    /**
     * Same clear-then-centre scheme as the radio menu items, using the six check-box images.
     * Hovered items also get white text, and the icon-to-text gap is 20 px against 15 px for radio
     * items.
     */
    private static void installCheckBoxMenuItemDefaults() {
        Painter checkPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(transparentColor);
                g2.fillRect(0, 0, width, height);

                g2.drawImage(checkBoxNormalImage, width / 2 - checkBoxNormalImage.getWidth() / 2, height / 2 - checkBoxNormalImage.getHeight() / 2, null);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter activePainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(transparentColor);
                g2.fillRect(0, 0, width, height);

                g2.drawImage(checkActiveImage, width / 2 - checkActiveImage.getWidth() / 2, height / 2 - checkActiveImage.getHeight() / 2, null);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter focusedSelectedPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(transparentColor);
                g2.fillRect(0, 0, width, height);

                g2.drawImage(checkBoxFocusedSelectedImage, width / 2 - checkBoxFocusedSelectedImage.getWidth() / 2, height / 2 - checkBoxFocusedSelectedImage.getHeight() / 2, null);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter focusedPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(transparentColor);
                g2.fillRect(0, 0, width, height);

                g2.drawImage(checkBoxFocusedImage, width / 2 - checkBoxFocusedImage.getWidth() / 2, height / 2 - checkBoxFocusedImage.getHeight() / 2, null);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter disabledSelectedPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(transparentColor);
                g2.fillRect(0, 0, width, height);

                g2.drawImage(checkBoxDisabledSelectedImage, width / 2 - checkBoxDisabledSelectedImage.getWidth() / 2, height / 2 - checkBoxDisabledSelectedImage.getHeight() / 2, null);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter disabledPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(transparentColor);
                g2.fillRect(0, 0, width, height);

                g2.drawImage(checkBoxDisabledImage, width / 2 - checkBoxDisabledImage.getWidth() / 2, height / 2 - checkBoxDisabledImage.getHeight() / 2, null);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        Painter tintPainter = new Painter() {
            public void paintByState(Graphics2D g2, Component object, int width, int height) {
                g2.setColor(iconTintColor);
                g2.fillRect(0, 0, width, height);
            }

            @Override
            public void paint(Graphics2D g, Object object, int width, int height) {
                paintByState(g, (Component)object, width, height);
            }
        };

        defaults.put("CheckBoxMenuItem[MouseOver].checkIconPainter", focusedPainter);
        defaults.put("CheckBoxMenuItem[Disabled].checkIconPainter", disabledPainter);
        defaults.put("CheckBoxMenuItem[Enabled].checkIconPainter", checkPainter);
        defaults.put("CheckBoxMenuItem[MouseOver+Selected].checkIconPainter", focusedSelectedPainter);
        defaults.put("CheckBoxMenuItem[Disabled+Selected].checkIconPainter", disabledSelectedPainter);
        defaults.put("CheckBoxMenuItem[Enabled+Selected].checkIconPainter", activePainter);

        defaults.put("CheckBoxMenuItem[Enabled].textForeground", null);
        defaults.put("CheckBoxMenuItem[Disabled].textForeground", disabledTextColor);
        defaults.put("CheckBoxMenuItem[MouseOver+Selected].textForeground", Color.WHITE);
        defaults.put("CheckBoxMenuItem[MouseOver].textForeground", Color.WHITE);

        defaults.put("CheckBoxMenuItem[MouseOver].backgroundPainter", tintPainter);
        defaults.put("CheckBoxMenuItem[MouseOver+Selected].backgroundPainter", tintPainter);

        defaults.put("CheckBoxMenuItem.contentMargins", menuMargins);
        defaults.put("CheckBoxMenuItem.textIconGap", 20);
    }


    /**
     * Popup separators reuse componentPainter. A separator in a popup therefore follows the same
     * ConfigSection colour and TOOLSBAR length rules as a plain separator, with zero content
     * margins.
     */
    private static void installPopupSeparatorDefaults() {
        Painter componentPainter = BookmapUiDefaults.componentPainter;
        defaults.put("PopupMenuSeparator.contentMargins", zeroMargins);
        defaults.put("PopupMenuSeparator[Enabled].backgroundPainter", componentPainter);
        defaults.put("PopupMenuSeparator[Disabled].backgroundPainter", componentPainter);

        defaults.put("PopupMenuSeparatorUI", NewBookmapPopupMenuSeparatorUi.class.getName());
    }


    /**
     * The companion-class menu painters are installed first, then the entries defined in this
     * class. Each put replaces any earlier value for the same key, so on overlapping keys the
     * later calls win.
     */
    private static void installMenuDefaults() {
        BookmapLafDefaults.installMenuPainters();
        BookmapLafDefaults.installMenuBarPainters();
        BookmapLafDefaults.installMenuItemPainters();
        BookmapLafDefaults.installPopupMenuPainters();
        installRadioButtonMenuItemDefaults();
        installCheckBoxMenuItemDefaults();
        installPopupSeparatorDefaults();
    }



    /**
     * Combo-box parts are framed fills. The 2 px frame is darkColor when disabled, mediumSlate
     * when enabled, and colorGray when focused, hovered, pressed or selected, drawn around the
     * component's own background.
     */
    private static void installComboBoxDefaults()
    {

        // This arrow-button background fills only the interior and leaves 2 px unpainted on every
        // side, so the combo-box frame behind it stays visible.
        Painter comboBoxArrowPainter = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setColor(c.getBackground());
                g.fillRect(2, 2, width-4, height-4);            
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        };   
        
        // The tip sits at (width/2 − 2, height/2), so this triangle points left. For a 20×20
        // button the points are (12, 6), (8, 10), (12, 14), an 8 px tall, 4 px wide white glyph.
        Painter comboBoxRightArrowPainter = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,  
                    RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(Color.WHITE);
                int[] xpoints = new int[] { width/2+2, width/2-2, width/2+2 };
                int[] ypoints = new int[] { height/2-4, height/2, height/2+4 };
                g.fillPolygon(xpoints, ypoints, 3);
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        };           
        
        // The mirror of the previous glyph: the tip at (width/2 + 2, height/2) points right. Among
        // the arrow states only [Pressed] uses it, so the arrow flips while the button is held.
        Painter comboBoxLeftArrowPainter = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,  
                    RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(Color.WHITE);
                int[] xpoints = new int[] { width/2-2, width/2+2, width/2-2 };
                int[] ypoints = new int[] { height/2-4, height/2, height/2+4 };
                g.fillPolygon(xpoints, ypoints, 3);
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        }; 
        
        Painter comboBoxBoxPainter = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setColor(darkColor);
                g.fillRect(0, 0, width, height);
                g.setColor(c.getBackground());
                g.fillRect(2, 2, width-4, height-4);            
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        };   
        
        // The interior starts at x = 2 but keeps the full width, so it runs to the right edge and
        // no frame shows on that side. It is used for the disabled text field inside an editable
        // combo box.
        Painter comboBoxFillPainter = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setColor(darkColor);
                g.fillRect(0, 0, width, height);
                g.setColor(c.getBackground());
                g.fillRect(2, 2, width, height-4);                    
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        };  

        // Enabled box, editable or not: a 2 px mediumSlate frame around the component background.
        Painter comboBoxBoxPainterAlt = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setColor(mediumSlate);
                g.fillRect(0, 0, width, height);
                g.setColor(c.getBackground());
                g.fillRect(2, 2, width-4, height-4);            
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        }; 

        Painter comboBoxActiveBoxPainter = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setColor(colorGray);
                g.fillRect(0, 0, width, height);
                g.setColor(c.getBackground());
                g.fillRect(2, 2, width-4, height-4);            
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        };   
        
        Painter comboBoxInnerFillPainter = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setColor(c.getBackground());
                g.fillRect(2, 2, width-4, height-4);            
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        };  


        // Only the editable arrow-button states get a background painter here; non-editable states
        // change just the arrow glyph.
        defaults.put("ComboBox:\"ComboBox.arrowButton\"[Disabled+Editable].backgroundPainter", comboBoxArrowPainter);
        defaults.put("ComboBox:\"ComboBox.arrowButton\"[Disabled].foregroundPainter", comboBoxRightArrowPainter);
        defaults.put("ComboBox:\"ComboBox.arrowButton\"[Editable+Enabled].backgroundPainter", comboBoxArrowPainter);
        defaults.put("ComboBox:\"ComboBox.arrowButton\"[Editable+MouseOver].backgroundPainter", comboBoxArrowPainter);
        defaults.put("ComboBox:\"ComboBox.arrowButton\"[Editable+Pressed].backgroundPainter", comboBoxArrowPainter);
        defaults.put("ComboBox:\"ComboBox.arrowButton\"[Editable+Selected].backgroundPainter", comboBoxArrowPainter);
        defaults.put("ComboBox:\"ComboBox.arrowButton\"[Enabled].foregroundPainter", comboBoxRightArrowPainter);
        defaults.put("ComboBox:\"ComboBox.arrowButton\"[MouseOver].foregroundPainter", comboBoxRightArrowPainter);
        defaults.put("ComboBox:\"ComboBox.arrowButton\"[Pressed].foregroundPainter", comboBoxLeftArrowPainter);
        defaults.put("ComboBox:\"ComboBox.arrowButton\"[Selected].foregroundPainter", comboBoxRightArrowPainter);        
        // Box backgrounds by state: the darkColor frame for every disabled variant, mediumSlate
        // for plain enabled, and colorGray for any focused, hovered, pressed or selected variant.
        defaults.put("ComboBox[Disabled+Editable].backgroundPainter", comboBoxBoxPainter);
        defaults.put("ComboBox[Disabled+Pressed].backgroundPainter", comboBoxBoxPainter);
        defaults.put("ComboBox[Disabled].backgroundPainter", comboBoxBoxPainter);        
        defaults.put("ComboBox:\"ComboBox.textField\"[Disabled].backgroundPainter", comboBoxFillPainter);
        defaults.put("ComboBox[Editable+Enabled].backgroundPainter", comboBoxBoxPainterAlt);
        defaults.put("ComboBox[Editable+Focused].backgroundPainter", comboBoxActiveBoxPainter);
        defaults.put("ComboBox[Editable+MouseOver].backgroundPainter", comboBoxActiveBoxPainter);                
        defaults.put("ComboBox[Editable+Pressed].backgroundPainter", comboBoxActiveBoxPainter);         
        defaults.put("ComboBox[Enabled+Selected].backgroundPainter", comboBoxActiveBoxPainter);
        defaults.put("ComboBox[Enabled].backgroundPainter", comboBoxBoxPainterAlt);        
        defaults.put("ComboBox[Focused+MouseOver].backgroundPainter", comboBoxActiveBoxPainter);                    
        defaults.put("ComboBox[Focused+Pressed].backgroundPainter", comboBoxActiveBoxPainter);    
        defaults.put("ComboBox[Focused].backgroundPainter", comboBoxActiveBoxPainter);             
        defaults.put("ComboBox[MouseOver].backgroundPainter", comboBoxActiveBoxPainter);               
        defaults.put("ComboBox[Pressed].backgroundPainter", comboBoxActiveBoxPainter);
        // The editable text field paints only its inset interior in its own background colour when
        // enabled or selected.
        defaults.put("ComboBox:\"ComboBox.textField\"[Enabled].backgroundPainter", comboBoxInnerFillPainter);
        defaults.put("ComboBox:\"ComboBox.textField\"[Selected].backgroundPainter", comboBoxInnerFillPainter);
        defaults.put("ComboBox:\"ComboBox.textField\"[Disabled].textForeground", disabledTextColor);
        
        defaults.put("ComboBox:\"ComboBox.renderer\"[Disabled].textForeground", disabledTextColor);
        defaults.put("ComboBox:\"ComboBox.listRenderer\"[Disabled].textForeground", disabledTextColor);
        defaults.put("ComboBox:\"ComboBox.listRenderer\"[Selected].textForeground", Color.WHITE);    
        // The popup list renderer uses charcoal rows with white selected text. The two dotted
        // .color keys are application-specific list colours.
        defaults.put("ComboBox:\"ComboBox.listRenderer\".background", charcoal);        
        defaults.put("ComboBox.list.background.color",colorGray);
        defaults.put("ComboBox.list.foreground.color",Color.WHITE);
        
        // List rows get 10 px vertical and 15 px horizontal padding. ComboBox.padding uses −4
        // above and below, so it takes space away vertically rather than adding it.
        defaults.put("ComboBox:\"ComboBox.listRenderer\".contentMargins", new Insets(10,15,10,15));    
             defaults.put("ComboBox.padding", new Insets(-4, 2, -4, 2));
        defaults.put("ComboBoxUI", NewBookmapComboBoxUi.class.getName());
        defaults.put("ComboBox.popupInsets", zeroMargins);
  
    }


    /**
     * Spinner painters: fixed arrow glyphs and darkColor frames for disabled parts, plus one
     * state-aware painter for everything enabled.
     */
    private static void installSpinnerDefaults() {
            // The drawing box is adjusted before centring: width − 2 allows for the 2 px right
            // frame, and height + 5 moves the triangle down. For a 20×12 next button: width 18,
            // height 17, points (5, 10), (9, 6), (13, 10), an up arrow 2 px below the true centre.
            Painter spinUp = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,  
                    RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(Color.WHITE);
                width = width - 2;
                height = height + 5;
                int[] xpoints= new int[] { width/2-4, width/2, width/2+4 };
                int[] ypoints = new int[] { height/2+2, height/2-2, height/2+2 };
                g.fillPolygon(xpoints, ypoints, 3);
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        };
         
           Painter spinDown = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,  
                    RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(Color.WHITE);
                width = width - 2;
                height = height - 5;
                int[] xpoints = new int[] { width/2-4, width/2, width/2+4 };
                int[] ypoints = new int[] { height/2-2, height/2+2, height/2-2 };
                g.fillPolygon(xpoints, ypoints, 3);
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        };         
           
        // Disabled next button: the interior is (0, 2, w − 2, h − 2), so the darkColor frame shows
        // only along the top and right edges.
        Painter spinnerUpBoxPainter = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setColor(darkColor);
                g.fillRect(0, 0, width, height);
                g.setColor(c.getBackground());
                g.fillRect(0, 2, width-2, height-2);    
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        };

        // Disabled previous button: the interior is (0, 0, w − 2, h − 2), so the frame shows only
        // along the right and bottom edges.
        Painter spinnerDownBoxPainter = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setColor(darkColor);
                g.fillRect(0, 0, width, height);
                g.setColor(c.getBackground());
                g.fillRect(0, 0, width-2, height-2);            
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        }; 
        
        // Disabled text field: the interior is (2, 2, w − 2, h − 4) and reaches the right edge, so
        // the frame shows on the left, top and bottom only.
        Painter spinnerTextBoxPainter = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setColor(darkColor);
                g.fillRect(0, 0, width, height);
                g.setColor(c.getBackground());
                g.fillRect(2, 2, width-2, height-4);            
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        }; 
        
        // Highlights the border while the spinner is focused or hovered, filling with the spinner's parent background
        Painter spinnerBoxPainter = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                // This is the interior colour until the enclosing spinner is found; then it
                // becomes that spinner's parent background. Parts are identified only by
                // getName(), which must therefore be non-null. A component with any other name
                // gets nothing painted.
                Color currentColor = c.getBackground();
                
                JSpinner spinner;
                SpinnerUI ui;
                boolean isFocused = false; 
                boolean hovered = false;
                
                // Arrow buttons walk up the parent chain to the first JSpinner. Hover comes from
                // the hovered flag when the custom spinner delegate is installed. Focus counts
                // only when the editor is a JSpinner.DefaultEditor whose text field owns focus, so
                // a pressed button alone does not light the frame.
                if(c.getName().equals("Spinner.nextButton") ||
                    c.getName().equals("Spinner.previousButton")) {
                    Container p = c.getParent();
                    
                    while(p != null) {
                        if(p instanceof JSpinner){
                            spinner = (JSpinner) p;
                            currentColor = spinner.getParent().getBackground();
                            ui = spinner.getUI();
                            
                            if(ui instanceof NewBookmapSpinnerUi)
                                hovered = ((NewBookmapSpinnerUi)ui).hovered;
                            
                            if(spinner.getEditor() instanceof JSpinner.DefaultEditor)
                                isFocused = ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().isFocusOwner();
                            
                            break;
                        }
                        else 
                            p = p.getParent();
                    }

                    // Both buttons and the field use the same rule: colorGray while focused or
                    // hovered, mediumSlate otherwise. Because each part evaluates the same
                    // spinner, all three parts switch together.
                    if(isFocused || hovered) {
                        g.setColor(colorGray);
                    }
                    else {
                        g.setColor(mediumSlate);
                    }

                    g.fillRect(0, 0, width, height);
                    g.setColor(currentColor);
                   
                    // Button interiors match the disabled shapes: the frame shows on top and right
                    // for the next button, and on right and bottom for the previous one.
                    if(c.getName().equals("Spinner.nextButton")) {
                        g.fillRect(0, 2, width-2, height-2);
                    }
                    else if(c.getName().equals("Spinner.previousButton")) {
                        g.fillRect(0, 0, width-2, height-2);                        
                    }                    
                }
                else if(c.getName().equals("Spinner.formattedTextField")){
                    Container p = c.getParent();
                    
                    while(p != null) {
                        if(p instanceof JSpinner){
                            spinner = (JSpinner) p;
                            currentColor = spinner.getParent().getBackground();
                            ui = spinner.getUI();
                            
                            if(ui instanceof NewBookmapSpinnerUi)
                                hovered = ((NewBookmapSpinnerUi)ui).hovered;
                            
                            // Here focus is checked only inside this loop. The field counts as
                            // focused when a JButton child, the spinner itself or the field owns
                            // focus, and the loop stops at the first true. A spinner with no
                            // JButton children never reports focus through this path, only hover.
                            for(Component component : spinner.getComponents())
                            {
                                if(component instanceof JButton)
                                    isFocused = ((JButton)component).isFocusOwner() || spinner.isFocusOwner() || ((JFormattedTextField)c).isFocusOwner();
                                if(isFocused)
                                    break;
                            }
                            
                            break;
                        }
                        else 
                            p = p.getParent();
                    }
                    
                    if(isFocused || hovered) {
                        g.setColor(colorGray);
                    }
                    else {
                        g.setColor(mediumSlate);
                    }

                    g.fillRect(0, 0, width, height);
                     g.setColor(currentColor);
                     // Text interior (2, 2, w − 2, h − 4): the frame shows on the left, top and
                     // bottom, and the fill runs to the right edge.
                     g.fillRect(2, 2, width-2, height-4);                                            

                }

            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        }; 


        // Disabled states use the fixed darkColor painters. Every enabled, focused, hovered or
        // pressed state routes to spinnerBoxPainter, which works out focus and hover itself, so
        // the state in the key does not pick the colour.
        defaults.put("Spinner:\"Spinner.nextButton\"[Disabled].backgroundPainter",spinnerUpBoxPainter);

        defaults.put("Spinner:\"Spinner.nextButton\"[Disabled].foregroundPainter", spinUp);        
        defaults.put("Spinner:\"Spinner.nextButton\"[Enabled].backgroundPainter", spinnerBoxPainter);
        defaults.put("Spinner:\"Spinner.nextButton\"[Enabled].foregroundPainter", spinUp);    
        defaults.put("Spinner:\"Spinner.nextButton\"[Focused+MouseOver].backgroundPainter", spinnerBoxPainter);
        defaults.put("Spinner:\"Spinner.nextButton\"[Focused+MouseOver].foregroundPainter", spinUp);            
        defaults.put("Spinner:\"Spinner.nextButton\"[Focused+Pressed].backgroundPainter", spinnerBoxPainter);        
        defaults.put("Spinner:\"Spinner.nextButton\"[Focused+Pressed].foregroundPainter", spinUp);        
        defaults.put("Spinner:\"Spinner.nextButton\"[Focused].backgroundPainter", spinnerBoxPainter);        
        defaults.put("Spinner:\"Spinner.nextButton\"[Focused].foregroundPainter", spinUp);        
        defaults.put("Spinner:\"Spinner.nextButton\"[MouseOver].backgroundPainter", spinnerBoxPainter);        
        defaults.put("Spinner:\"Spinner.nextButton\"[MouseOver].foregroundPainter", spinUp);        
        defaults.put("Spinner:\"Spinner.nextButton\"[Pressed].backgroundPainter", spinnerBoxPainter);
        defaults.put("Spinner:\"Spinner.nextButton\"[Pressed].foregroundPainter", spinUp);

        defaults.put("Spinner:\"Spinner.previousButton\"[Disabled].backgroundPainter", spinnerDownBoxPainter);
        defaults.put("Spinner:\"Spinner.previousButton\"[Disabled].foregroundPainter", spinDown);
        defaults.put("Spinner:\"Spinner.previousButton\"[Enabled].backgroundPainter", spinnerBoxPainter);
        defaults.put("Spinner:\"Spinner.previousButton\"[Enabled].foregroundPainter", spinDown);
        defaults.put("Spinner:\"Spinner.previousButton\"[Focused+MouseOver].backgroundPainter", spinnerBoxPainter);                        
        defaults.put("Spinner:\"Spinner.previousButton\"[Focused+MouseOver].foregroundPainter", spinDown);
        defaults.put("Spinner:\"Spinner.previousButton\"[Focused+Pressed].backgroundPainter", spinnerBoxPainter);
        defaults.put("Spinner:\"Spinner.previousButton\"[Focused+Pressed].foregroundPainter", spinDown);
        defaults.put("Spinner:\"Spinner.previousButton\"[Focused].backgroundPainter", spinnerBoxPainter);
        defaults.put("Spinner:\"Spinner.previousButton\"[Focused].foregroundPainter", spinDown);
        defaults.put("Spinner:\"Spinner.previousButton\"[MouseOver].backgroundPainter", spinnerBoxPainter);
        defaults.put("Spinner:\"Spinner.previousButton\"[MouseOver].foregroundPainter", spinDown);
        defaults.put("Spinner:\"Spinner.previousButton\"[Pressed].backgroundPainter", spinnerBoxPainter);                        
        defaults.put("Spinner:\"Spinner.previousButton\"[Pressed].foregroundPainter", spinDown);        
        defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Disabled].backgroundPainter", spinnerTextBoxPainter); 
        defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Disabled].textForeground", disabledTextColor);
        defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Enabled].backgroundPainter", spinnerBoxPainter);
        defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Focused+Selected].backgroundPainter", spinnerBoxPainter);        
        defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Focused].backgroundPainter", spinnerBoxPainter);        
        defaults.put("Spinner:Panel:\"Spinner.formattedTextField\"[Selected].backgroundPainter", spinnerBoxPainter);
       
        defaults.put("SpinnerUI", NewBookmapSpinnerUi.class.getName());
      
    }

    
    private static void installTextFieldDefaults()
    {
        // Enabled and selected fields get a mediumSlate frame, or errorColor (198, 123, 123) when
        // the MessageType client property is ERROR. For a 200×30 field the interior is (2, 2, 196,
        // 26). The cast requires a JComponent.
        Painter textFieldPainterAlt = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                MessageType messageType = (MessageType)((JComponent)c).getClientProperty(MessageType.class);
                
                if(messageType != null &&
                    messageType.equals(MessageType.ERROR))
                    g.setColor(errorColor);
                else
                    g.setColor(mediumSlate);
                
                g.fillRect(0, 0, width, height);
                g.setColor(c.getBackground());
                g.fillRect(2, 2, width-4, height-4);            
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        };  
        
        // Focused fields switch the frame to colorGray, but an ERROR message type still wins, so
        // an invalid field stays red while being edited.
        Painter textFieldFocusedPainter = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                MessageType messageType = (MessageType)((JComponent)c).getClientProperty(MessageType.class);
                
                if(messageType != null &&
                    messageType.equals(MessageType.ERROR))
                    g.setColor(errorColor);
                else
                    g.setColor(colorGray);
                
                g.fillRect(0, 0, width, height);
                g.setColor(c.getBackground());
                g.fillRect(2, 2, width-4, height-4);                
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        };
        
        
        // The disabled frame is darkColor regardless of any message type.
        Painter textFieldDisabledPainter = new Painter(){
            public void paintByState(Graphics2D g, Component c, int width, int height) {
                g.setColor(darkColor);
                g.fillRect(0, 0, width, height);
                g.setColor(c.getBackground());
                g.fillRect(2, 2, width-4, height-4);            
            }

            @Override
            public void paint(Graphics2D g, Object o, int width, int height) {
                this.paintByState(g, (Component)o, width, height);
            }
        };

        defaults.put("TextField[Disabled].backgroundPainter", textFieldDisabledPainter);    
        defaults.put("TextField[Disabled].borderPainter", null);
        defaults.put("TextField[Disabled].textForeground", disabledTextColor);
        defaults.put("TextField[Enabled].backgroundPainter", textFieldPainterAlt);
        defaults.put("TextField[Enabled].borderPainter", null);
        defaults.put("TextField[Focused].borderPainter", null);
        defaults.put("TextField[Focused].backgroundPainter", textFieldFocusedPainter);    
        defaults.put("TextField[Selected].backgroundPainter", textFieldPainterAlt);
        // Text is padded 7 px above and below and 6 px at each side.
        defaults.put("TextField.contentMargins", new Insets(7,6,7,6) );
    }

 
    
    private static void installToggleButtonPainters() {


        // All toggle painters share one dispatch on the Placement client property. TOOLSBAR paints
        // a rounded background and swaps icons keyed by the action command. STUDY paints a
        // callout. CUSTOM_NOTE and INDICATORS_CONFIG swap icons keyed by a captured icon string.
        // Any other placement, or none, paints the square box, which here is the callout. Rounded
        // corners use a 5 px arc.
        Painter basePainter = new Painter() {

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

            // Paints no background; it only picks the state icon. The first call stores
            // getIcon().toString() as a client property and later calls reuse it, so the cache key
            // stays stable after updateToggleIcon has replaced the button's icon. The component
            // must be a JToggleButton with an icon on that first call.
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
                // Default-background buttons get mediumBlue (0x0b86bf); a custom background is
                // kept as it is.
                if (hasDefaultBackground(component))
                    g.setColor(denimSecondary);
                else
                    g.setColor(component.getBackground());

                g.fillRoundRect(0, 0, width, height, 5, 5);
            }

            private void paintSquareBox(Graphics2D g, Component component, int width, int height) {
                paintCallout(g, component, width, height);
            }

            // getActionCommand falls back to the button text when no command is set, so that text
            // becomes the cache key in customValues.
            private void paintCalloutWithPlacement(Graphics2D g, Component component, int width, int height, Placement placement) {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(component.getBackground());
                g.fillRoundRect(0, 0, width, height, 5, 5);
                updateToggleIcon(((JToggleButton) component), ((JToggleButton) component).getActionCommand(), placement);
            }

            @Override
            public void paint(Graphics2D graphics2D, Object obj, int width, int height) {
                paintByState(graphics2D, (Component) obj, width, height);
            }
        };


        // Same dispatch as the base painter. Hover turns default-background callouts and toolbar
        // buttons accentBlue and keeps custom backgrounds unchanged.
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
                if (hasDefaultBackground(component))
                    g.setColor(accentBlue);
                else
                    g.setColor(component.getBackground());
                g.fillRoundRect(0, 0, width, height, 5, 5);
                updateToggleIcon(((JToggleButton) component), ((JToggleButton) component).getActionCommand(), placement);
            }

            @Override
            public void paint(Graphics2D graphics2D, Object obj, int width, int height) {
                paintByState(graphics2D, (Component) obj, width, height);
            }
        };


        // Selected callouts draw a 2 px accentBlue ring around a deepSlate (52, 67, 74) centre;
        // toolbar buttons keep their own background inside the ring. For a 30×30 button the inner
        // rounded rectangle is (2, 2, 26, 26).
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
            public void paint(Graphics2D graphics2D, Object obj, int width, int height) {
                paintByState(graphics2D, (Component) obj, width, height);
            }
        };

   
        // Selected-and-hovered draws exactly what selectedPainter draws. The hover shows only
        // through the icon that updateToggleIcon picks.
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
            public void paint(Graphics2D graphics2D, Object obj, int width, int height) {
                paintByState(graphics2D, (Component) obj, width, height);
            }
        };


        // Disabled callouts get a 2 px disabledBorderColor ring around the component background.
        // Toolbar and icon placements just fill the background with the same 5 px arc.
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
            public void paint(Graphics2D graphics2D, Object obj, int width, int height) {
                paintByState(graphics2D, (Component) obj, width, height);
            }
        };


        // Disabled-selected callouts draw a disabledBorderColor ring around deepSlate. Toolbar
        // buttons instead draw a colorGray ring around their own background. The icon placement
        // paints no background.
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
                g.setColor(colorGray);
                g.fillRoundRect(0, 0, width, height, 5, 5);
                g.setColor(component.getBackground());//background
                g.fillRoundRect(2, 2, width - 4, height - 4, 5, 5);
                updateToggleIcon(((JToggleButton) component), ((JToggleButton) component).getActionCommand(), placement);
            }

            @Override
            public void paint(Graphics2D graphics2D, Object obj, int width, int height) {
                paintByState(graphics2D, (Component) obj, width, height);
            }
        };


        // Pressed callouts and toolbar buttons get a flat frameColor (79, 103, 115) rounded fill.
        // The icon placement sets that colour but draws nothing with it, so only its icon changes.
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
            public void paint(Graphics2D graphics2D, Object obj, int width, int height) {
                paintByState(graphics2D, (Component) obj, width, height);
            }
        };


        // Pressed-selected draws an accentBlue ring around the component background, the same
        // shape for callouts and toolbar buttons.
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
            public void paint(Graphics2D graphics2D, Object obj, int width, int height) {
                paintByState(graphics2D, (Component) obj, width, height);
            }
        };

        // Focus alone changes nothing: each key containing Focused maps to the same painter as the
        // key without it, for example [Focused] and [Enabled] both use basePainter.
        defaults.put("ToggleButton[Enabled].backgroundPainter", basePainter);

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

        defaults.put("ToggleButton[Disabled+Selected].backgroundPainter", disabledSelectedPainter);

        defaults.put("ToggleButton[Disabled+Selected].textForeground", disabledTextColor);

        defaults.put("ToggleButton[Disabled].backgroundPainter", disabledPainter);

        defaults.put("ToggleButton[Disabled].textForeground", disabledTextColor);

        // 6 px above and below and 10 px at each side. The custom toggle delegate is registered
        // last.
        defaults.put("ToggleButton.contentMargins", new Insets(6, 10, 6, 10));

        defaults.put("ToggleButtonUI", NewBookmapToggleBtnUi.class.getName());
    }


    /**
     * Sets the button's icon for its current state from a cached set, building that set the first
     * time a key is seen. SHOW_TCP gets two icon families loaded from resources; any other key
     * derives variants from the button's current ImageIcon, and later buttons with the same key
     * reuse that first set. The placement on that first call decides which variants exist:
     * TOOLSBAR builds no active variants.
     */
    private static void updateToggleIcon(JToggleButton button, Object propertyName, Placement iconType) {
        if (!customValues.containsKey(propertyName)) {
            if (propertyName.equals("SHOW_TCP")) {
                // Load custom icons for TCP toggle button
                Map<String, Object> icons = new TreeMap<>();
                // Each family is one loaded image plus three derived variants. Hover and pressed
                // come from the channel-scaling filters, and disabled from the half-brightness
                // filter.
                ImageIcon tcpEnabledNormal = null, tcpEnabledHover, tcpEnabledPressed, tcpEnabledDisabled, tcpDisabledNormal = null, tcpDisabledHover, tcpDisabledPressed, tcpDisabledDisabled = null;

                try {
                    tcpEnabledNormal = new ImageIcon(IconLoader.loadImage(ChartToolbar.TCP_ENABLED_ICON, BuildFlags.iconColor));
                } catch (IOException e) {
                    Log.error("Cannot load icon", e);
                }
                ImageProducer tcpEnabledNormalProducer = tcpEnabledNormal.getImage().getSource();
                // The button's createImage turns each filtered producer into an image. The
                // producer is reused for all three variants, so the loaded image is decoded once
                // per family.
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
                // These key strings are the lookup contract with the selection code further down.
                // Renaming one side alone makes that lookup return null, and the button would then
                // get a null icon.
                icons.put("iconHoverTcpEnabled", tcpEnabledHover);
                icons.put("iconPressedTcpEnabled", tcpEnabledPressed);
                icons.put("iconDisabledTcpEnabled", tcpEnabledDisabled);
                icons.put("iconNormalTcpDisabled", tcpDisabledNormal);
                icons.put("iconHoverTcpDisabled", tcpDisabledHover);
                icons.put("iconPressedTcpDisabled", tcpDisabledPressed);
                icons.put("iconDisabledTcpDisabled", tcpDisabledDisabled);

                // Cached under the SHOW_TCP key, so the two resources are loaded once however many
                // buttons carry that command.
                customValues.put(propertyName, icons);
            } else {
                //load custom icons for the toggle button
                Map<String, Object> icons = new TreeMap<>();
                ImageIcon hoverIcon = null, pressedIcon = null, disabledIcon = null, activeNormalIcon = null, activeHoverIcon = null, activePressedIcon = null, activeDisabledIcon = null;

                Icon defaultIcon = button.getIcon();
                if (defaultIcon != null) {

                    // The cast requires the button's icon to be an ImageIcon. A null icon skips
                    // this block, leaving every variant, the normal one included, null.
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
                // All eight slots are stored even when null. A TOOLSBAR set has null active
                // entries, while a CUSTOM_NOTE or INDICATORS_CONFIG set fills all eight.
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
        // For SHOW_TCP the family is picked by the toolbar's current state, read fresh on every
        // paint, not by the button's own selection.
        if (propertyName.equals("SHOW_TCP")) {
            Map<String, Object> icons = (Map<String, Object>) customValues.get(propertyName);
            Icon normalIcon = (Icon) icons.get("iconNormalTcpEnabled");
            Icon hoverIcon = (Icon) icons.get("iconHoverTcpEnabled");
            Icon pressedIcon = (Icon) icons.get("iconPressedTcpEnabled");
            Icon disabledIcon = (Icon) icons.get("iconDisabledTcpEnabled");
            // The active locals hold the TcpDisabled family in this branch; it is chosen when the
            // toolbar reports the state as not shown.
            Icon activeNormalIcon = (Icon) icons.get("iconNormalTcpDisabled");
            Icon activeHoverIcon = (Icon) icons.get("iconHoverTcpDisabled");
            Icon activePressedIcon = (Icon) icons.get("iconPressedTcpDisabled");
            Icon activeDisabledIcon = (Icon) icons.get("iconDisabledTcpDisabled");

            // The button's third ancestor must be a ChartToolbar, or this cast throws
            // ClassCastException.
            boolean isTcpShown = ((ChartToolbar) button.getParent().getParent().getParent()).isTcpShown();

            // Within a family: hover needs selected, rollover and not pressed; pressed needs
            // selected and pressed; otherwise a disabled button gets the dim icon and everything
            // else the normal one. An unselected button under the mouse therefore keeps its normal
            // icon. Example: selected, rollover and pressed gives the pressed icon, because the
            // hover test excludes pressed.
            if (isTcpShown) {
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
            // These lookups assume the set was built under this key by the block above. A key
            // first seen under another placement returns whatever that placement built.
            Map<String, Object> icons = (Map<String, Object>) customValues.get(propertyName);
            Icon normalIcon = (Icon) icons.get("iconNormal");
            Icon hoverIcon = (Icon) icons.get("iconHover");
            Icon pressedIcon = (Icon) icons.get("iconPressed");
            Icon disabledIcon = (Icon) icons.get("iconDisabled");
            Icon activeNormalIcon = (Icon) icons.get("iconActiveNormal");
            Icon activeHoverIcon = (Icon) icons.get("iconActiveHover");
            Icon activePressedIcon = (Icon) icons.get("iconActivePressed");
            Icon activeDisabledIcon = (Icon) icons.get("iconActiveDisabled");

            // Toolbar buttons use the same precedence as the SHOW_TCP case, with the filter-built
            // hover, pressed and dim icons and the button's original icon as normal.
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
                // Icon-placement buttons choose a family by selection first. Within it the order
                // is rollover without press, then pressed, then disabled, then normal. A selected,
                // enabled, idle button shows the accentBlue-tinted active icon.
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
     * Radio icons: each painter clears with the transparent colour and centres one preloaded
     * image. Focused, hovered and pressed states share the hover images, selected or not; plain
     * [Selected] uses the active image.
     */
    private static void installRadioButtonDefaults() {
        Painter radioEnabledPainter = (Painter<Component>) (g, component, width, height) -> {
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            // Centring uses integer division. A 21 px wide cell and a 14 px image give 10 − 7 = 3,
            // so odd sizes lean one pixel left or up.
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

        // Every radio background state goes through backgroundPainter, so a radio button on the
        // default background stays see-through in all states.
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

        // 2 px on every side, a separate instance from the check-box margins, which pad only top
        // and bottom.
        defaults.put("RadioButton.contentMargins", new Insets(2, 2, 2, 2));
    }


    /**
     * Base text colours at the developer layer: white text, a charcoal background and selection,
     * white selected text, and stoneBlue inactive text. Lookups consult this layer before the
     * look-and-feel table.
     */
    private static void installTextDefaults() {
        UIManager.put("text", Color.WHITE);
        UIManager.put("textBackground", charcoal);
        UIManager.put("textHighlight", charcoal);
        UIManager.put("textHighlightText", Color.WHITE);
        UIManager.put("textInactiveText", disabledTextColor);
    }


    /**
     * Same clear-then-centre scheme as the radio buttons, with the six check-box images. For a 24
     * px square cell and a 16 px image, the image is drawn at (4, 4).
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
        // As with radio buttons, focused, hovered and pressed states all use the hover images;
        // only the selected flag switches between the plain and active hover image.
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

        // Every check-box background state uses backgroundPainter, including the stateless key, so
        // default-background check boxes never paint a fill.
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
     * The "background" entry is the reference colour for hasDefaultBackground, so it must be in
     * place before any painter runs. The two nimbus keys go to the developer layer through
     * UIManager.put.
     */
    private static void installCommonDefaults() {
        defaults.put("background", colorTableCellBackground);
        defaults.put("bookmap.rewind.background", darkPanelColor);
        UIManager.put("nimbusFocus", Color.WHITE);
        UIManager.put("nimbusLightBackground", colorTableCellBackground);
        defaults.put("bookmap.rewind_panel_pin_hover.color", brightCyan);
        defaults.put("bookmap.instrument_tab.default.color", defaultTabColor);
        defaults.put("bookmap.instrument_tab.selected.color", accentBlue);
        defaults.put("bookmap.instrument_tab.hover.color", Color.WHITE);
        defaults.put("bookmap.instrument_tab_separator.color", colorSlate);
        defaults.put("bookmap.blinking.color", blinkingColor);
    }

    
    /**
     * Color.equals compares the packed ARGB value, so a ColorUIResource and a plain Color with the
     * same channels both match. UIManager.getColor looks at the developer layer first, so a
     * UIManager.put of "background" elsewhere changes what counts as default. Example: new
     * Color(55, 71, 79) matches; new Color(55, 71, 80) does not.
     */
    private static boolean hasDefaultBackground(Component comp) 
    {
        return comp.getBackground().equals(UIManager.getColor("background"));
    }

    /**
     * Returns darkPanelColor (35, 51, 59) through its divider-background alias.
     */
    public static Color getNeutralColor() 
    {
        return colorDividerBackground;
    }

    public static int getBorderThickness() 
    {
        return 1;
    }

    public static int getArcSize() 
    {
        return 10;
    }

    /**
     * A new Insets object on each call, so a caller can change the result without affecting anyone
     * else.
     */
    public static Insets getNoInsets() 
    {
        return new Insets(0, 0, 0, 0);
    }

    /**
     * Also a new object on every call: 6 px on each side.
     */
    public static Insets getPaddingInsets() 
    {
        return new Insets(6, 6, 6, 6);
    }

    /**
     * Stores the given reference, not a copy. Later changes to that Dimension object show through
     * getDefaultSize, and null is accepted as is.
     */
    public static void setDefaultSize(Dimension size) 
    {
        defaultSize = size;
    }

    public static Dimension getDefaultSize() 
    {
        return defaultSize;
    }

    private static void installPainters() 
    {
        // Button painters share one dispatch. Placement TOOLSBAR comes first, then COLORS_CONFIG,
        // then CALLOUTS; only when none of these matches does ButtonKind.SQUARE apply, and
        // anything else gets a flat full fill. A CALLOUTS button marked SQUARE is therefore still
        // drawn as a callout.
        Painter defaultPainter = new Painter() 
        {
            @Override
            public void paint(Graphics2D g, Object component, int width, int height) 
            {
                paintByState(g, (Component) component, width, height);
            }
            public void paintByState(Graphics2D g, Component component, int width, int height) 
            {
                Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
                ButtonKind kind = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
                if (placement != null && placement.equals(Placement.TOOLSBAR)) 
                {
                    paintToolbar(g, component, width, height);
                }
                else if (placement != null && placement.equals(Placement.COLORS_CONFIG)) 
                {
                    paintToggleState(g, component, width, height);
                }
                else if (placement != null && placement.equals(Placement.CALLOUTS)) 
                {
                    paintCallout(g, component, width, height);
                }
                else if (kind != null && kind.equals(ButtonKind.SQUARE)) 
                {
                    paintSquareBox(g, component, width, height);
                }
                else 
                {
                    paintDefault(g, component, width, height);
                }
            }
            // An arc equal to the height gives fully rounded ends: for an 80×24 button the ends
            // are semicircles of radius 12. Default-background buttons use brightBlue (0x0b86dc).
            private void paintCallout(Graphics2D g, Component comp, int width, int height) 
            {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                if (hasDefaultBackground(comp)) 
                {
                    g.setColor(brightBlue);
                }
                else 
                {
                    g.setColor(comp.getBackground());
                }
                g.fillRoundRect(0, 0, width, height, height, height);
            }
            // Square boxes leave 1 px free at each side and 2 px at the top, while the fill
            // reaches the bottom edge. For 40×30 the fill covers x 1..38 and y 2..29.
            private void paintSquareBox(Graphics2D g, Component comp, int width, int height) 
            {
                if (hasDefaultBackground(comp)) 
                {
                    g.setColor(denimAlt);
                }
                else 
                {
                    g.setColor(comp.getBackground());
                }
                g.fillRect(1, 2, width - 2, height - 2);
            }
            // COLORS_CONFIG buttons read ButtonKind again. PILL draws a 2 px white ring around the
            // background colour, tealSlate when default. CIRCLE fills with the transparent colour,
            // so nothing appears in the normal state. Any other kind, or none, paints nothing.
            private void paintToggleState(Graphics2D g, Component component, int width, int height) 
            {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                ButtonKind position = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
                if (position != null) 
                {
                    if (ButtonKind.PILL.equals(position)) 
                    {
                        g.setColor(Color.WHITE);
                        g.fillRoundRect(0, 0, width, height, height, height);
                        if (hasDefaultBackground(component)) 
                        {
                            g.setColor(denimAlt);
                        }
                        else 
                        {
                            g.setColor(component.getBackground());
                        }
                        g.fillRoundRect(2, 2, width - 4, height - 4, height, height);
                    }
                    else if (ButtonKind.CIRCLE.equals(position)) 
                    {
                        g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                        g.setColor(transparentColor);
                        g.fillRoundRect(0, 0, width, height, 5, 5);
                    }
                }
            }
            // A flat full fill, tealSlate (66, 92, 104) for default-background buttons, otherwise
            // the button's own colour.
            private void paintDefault(Graphics2D g, Component component, int width, int height) 
            {
                if (hasDefaultBackground(component)) 
                {
                    g.setColor(denimAlt);
                }
                else 
                {
                    g.setColor(component.getBackground());
                }
                g.fillRect(0, 0, width, height);
            }
            // Toolbar buttons always fill their own background in the normal state, even when it
            // is the default colour.
            private void paintToolbar(Graphics2D g, Component comp, int width, int height) 
            {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g.setColor(comp.getBackground());
                g.fillRoundRect(0, 0, width, height, 5, 5);
            }
        };
        // Hover swaps the default-background colour to accentBlue. The COLORS_CONFIG pill loses
        // its white ring and is filled with its background, and the circle becomes a filled oval.
        Painter hoverPainter = new Painter() 
        {
            @Override
            public void paint(Graphics2D g, Object component, int width, int height) 
            {
                paintByState(g, (Component) component, width, height);
            }
            public void paintByState(Graphics2D g, Component component, int width, int height) 
            {
                Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
                ButtonKind kind = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
                if (placement != null && placement.equals(Placement.TOOLSBAR)) 
                {
                    paintToolbar(g, component, width, height);
                }
                else if (placement != null && placement.equals(Placement.COLORS_CONFIG)) 
                {
                    paintToggleState(g, component, width, height);
                }
                else if (placement != null && placement.equals(Placement.CALLOUTS)) 
                {
                    paintCallout(g, component, width, height);
                }
                else if (kind != null && kind.equals(ButtonKind.SQUARE)) 
                {
                    paintSquareBox(g, component, width, height);
                }
                else 
                {
                    paintDefault(g, component, width, height);
                }
            }
            private void paintCallout(Graphics2D g, Component comp, int width, int height) 
            {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                if (hasDefaultBackground(comp)) 
                {
                    g.setColor(accentBlue);
                }
                else 
                {
                    g.setColor(comp.getBackground());
                }
                g.fillRoundRect(0, 0, width, height, height, height);
            }
            private void paintSquareBox(Graphics2D g, Component comp, int width, int height) 
            {
                if (hasDefaultBackground(comp)) 
                {
                    g.setColor(accentBlue);
                }
                else 
                {
                    g.setColor(comp.getBackground());
                }
                g.fillRect(1, 2, width - 2, height - 2);
            }
            private void paintToggleState(Graphics2D g, Component component, int width, int height) 
            {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                ButtonKind position = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
                if (position != null) 
                {
                    if (ButtonKind.PILL.equals(position)) 
                    {
                        g.setColor(component.getBackground());
                        g.fillRoundRect(0, 0, width, height, height, height);
                    }
                    else if (ButtonKind.CIRCLE.equals(position)) 
                    {
                        g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                        if (hasDefaultBackground(component)) 
                        {
                            g.setColor(accentBlue);
                        }
                        else 
                        {
                            g.setColor(component.getBackground());
                        }
                        g.fillOval(0, 0, width, height);
                    }
                }
            }
            private void paintDefault(Graphics2D g, Component component, int width, int height) 
            {
                if (hasDefaultBackground(component)) 
                {
                    g.setColor(accentBlue);
                }
                else 
                {
                    g.setColor(component.getBackground());
                }
                g.fillRect(0, 0, width, height);
            }
            // Toolbar hover uses accentBlue when the background is the default or ButtonKind is
            // HIGHLIGHTED; otherwise it keeps the button's own background.
            private void paintToolbar(Graphics2D g, Component comp, int width, int height) 
            {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                if (!hasDefaultBackground(comp) && ButtonKind.HIGHLIGHTED != ((JComponent) comp).getClientProperty(ButtonKind.class)) 
                {
                    g.setColor(comp.getBackground());
                }
                else 
                {
                    g.setColor(accentBlue);
                }
                g.fillRoundRect(0, 0, width, height, 5, 5);
            }
        };
        // Pressed uses the same shapes and rules as hover, with colorSlateLight (79, 103, 115) in
        // place of accentBlue.
        Painter pressedPainter = new Painter() 
        {
            @Override
            public void paint(Graphics2D g, Object component, int width, int height) 
            {
                paintByState(g, (Component) component, width, height);
            }
            public void paintByState(Graphics2D g, Component component, int width, int height) 
            {
                Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
                ButtonKind kind = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
                if (placement != null && placement.equals(Placement.TOOLSBAR)) 
                {
                    paintToolbar(g, component, width, height);
                }
                else if (placement != null && placement.equals(Placement.COLORS_CONFIG)) 
                {
                    paintToggleState(g, component, width, height);
                }
                else if (placement != null && placement.equals(Placement.CALLOUTS)) 
                {
                    paintCallout(g, component, width, height);
                }
                else if (kind != null && kind.equals(ButtonKind.SQUARE)) 
                {
                    paintSquareBox(g, component, width, height);
                }
                else 
                {
                    paintDefault(g, component, width, height);
                }
            }
            private void paintCallout(Graphics2D g, Component comp, int width, int height) 
            {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                if (hasDefaultBackground(comp)) 
                {
                    g.setColor(mediumBlueAccent);
                }
                else 
                {
                    g.setColor(comp.getBackground());
                }
                g.fillRoundRect(0, 0, width, height, height, height);
            }
            private void paintSquareBox(Graphics2D g, Component comp, int width, int height) 
            {
                if (hasDefaultBackground(comp)) 
                {
                    g.setColor(mediumBlueAccent);
                }
                else 
                {
                    g.setColor(comp.getBackground());
                }
                g.fillRect(1, 2, width - 2, height - 2);
            }
            private void paintToggleState(Graphics2D g, Component component, int width, int height) 
            {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                ButtonKind position = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
                if (position != null) 
                {
                    if (ButtonKind.PILL.equals(position)) 
                    {
                        g.setColor(component.getBackground());
                        g.fillRoundRect(0, 0, width, height, height, height);
                    }
                    else if (ButtonKind.CIRCLE.equals(position)) 
                    {
                        g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                        if (hasDefaultBackground(component)) 
                        {
                            g.setColor(mediumBlueAccent);
                        }
                        else 
                        {
                            g.setColor(component.getBackground());
                        }
                        g.fillOval(0, 0, width, height);
                    }
                }
            }
            private void paintDefault(Graphics2D g, Component component, int width, int height) 
            {
                if (hasDefaultBackground(component)) 
                {
                    g.setColor(mediumBlueAccent);
                }
                else 
                {
                    g.setColor(component.getBackground());
                }
                g.fillRect(0, 0, width, height);
            }
            private void paintToolbar(Graphics2D g, Component comp, int width, int height) 
            {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                if (!hasDefaultBackground(comp) && ButtonKind.HIGHLIGHTED != ((JComponent) comp).getClientProperty(ButtonKind.class)) 
                {
                    g.setColor(comp.getBackground());
                }
                else 
                {
                    g.setColor(mediumBlueAccent);
                }
                g.fillRoundRect(0, 0, width, height, 5, 5);
            }
        };
        // Disabled buttons use colorSlateMid (61, 79, 88) when on the default background. The
        // circle turns transparent again, and toolbar buttons draw nothing at all.
        Painter disabledPainter = new Painter() 
        {
            @Override
            public void paint(Graphics2D g, Object component, int width, int height) 
            {
                paintByState(g, (Component) component, width, height);
            }
            public void paintByState(Graphics2D g, Component component, int width, int height) 
            {
                Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
                ButtonKind kind = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
                if (placement != null && placement.equals(Placement.TOOLSBAR)) 
                {
                    paintToolbar(g, component, width, height);
                }
                else if (placement != null && placement.equals(Placement.COLORS_CONFIG)) 
                {
                    paintToggleState(g, component, width, height);
                }
                else if (placement != null && placement.equals(Placement.CALLOUTS)) 
                {
                    paintCallout(g, component, width, height);
                }    
                else if (kind != null && kind.equals(ButtonKind.SQUARE)) 
                {
                    paintSquareBox(g, component, width, height);
                }
                else 
                {
                    paintDefault(g, component, width, height);
                }
            }
            private void paintCallout(Graphics2D g, Component comp, int width, int height) 
            {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                if (hasDefaultBackground(comp)) 
                {
                    g.setColor(disabledColor);
                }
                else 
                {
                    g.setColor(comp.getBackground());
                }
                g.fillRoundRect(0, 0, width, height, height, height);
            }
            private void paintSquareBox(Graphics2D g, Component comp, int width, int height) 
            {
                if (hasDefaultBackground(comp)) 
                {
                    g.setColor(disabledColor);
                }
                else 
                {
                    g.setColor(comp.getBackground());
                }
                g.fillRect(1, 2, width - 2, height - 2);
            }
            private void paintToggleState(Graphics2D g, Component component, int width, int height) 
            {
                g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                ButtonKind position = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
                if (position != null) 
                {
                    if (ButtonKind.PILL.equals(position)) 
                    {
                        g.setColor(component.getBackground());
                        g.fillRoundRect(0, 0, width, height, height, height);
                    }
                    else if (ButtonKind.CIRCLE.equals(position)) 
                    {
                        g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                        g.setColor(transparentColor);
                        g.fillRoundRect(0, 0, width, height, 5, 5);
                    }
                }
            }
            private void paintDefault(Graphics2D g, Component component, int width, int height) 
            {
                if (hasDefaultBackground(component)) 
                {
                    g.setColor(disabledColor);
                }
                else 
                {
                    g.setColor(component.getBackground());
                }
                g.fillRect(0, 0, width, height);
            }
            private void paintToolbar(Graphics2D g, Component comp, int width, int height) 
            {
            }
        };
        // Default, Focused and Enabled share defaultPainter, so focus alone leaves a button
        // unchanged. Every combination containing MouseOver or Pressed picks the hover or pressed
        // painter.
        defaults.put("Button[Default].backgroundPainter", defaultPainter);
        defaults.put("Button[Focused].backgroundPainter", defaultPainter);
        defaults.put("Button[Pressed].backgroundPainter", pressedPainter);
        defaults.put("Button[Disabled].backgroundPainter", disabledPainter);
        defaults.put("Button[Enabled].backgroundPainter", defaultPainter);
        defaults.put("Button[MouseOver].backgroundPainter", hoverPainter);
        defaults.put("Button[Default+Focused+MouseOver].backgroundPainter", hoverPainter);
        defaults.put("Button[Default+Focused+Pressed].backgroundPainter", pressedPainter);
        defaults.put("Button[Default+Focused].backgroundPainter", defaultPainter);
        defaults.put("Button[Default+MouseOver].backgroundPainter", hoverPainter);
        defaults.put("Button[Default+Pressed].backgroundPainter", pressedPainter);
        defaults.put("Button[Focused+MouseOver].backgroundPainter", hoverPainter);
        defaults.put("Button[Focused+Pressed].backgroundPainter", pressedPainter);
        defaults.put("Button[Disabled].textForeground", disabledTextColor);
    }

    /**
     * Builds six state icons from the button's normal icon with ColorTintFilter: disabled in
     * tealSlate, disabled-selected in 0x607a87, pressed in 0x0b86bf, rollover and selected in
     * accentBlue, and rollover-selected in brandBlueColor. The normal icon must be an ImageIcon;
     * with no icon the method throws IllegalStateException and changes nothing.
     */
    public static void applyFilteredIcons(AbstractButton button) 
    {
        if (button.getIcon() != null) 
        {
            ImageProducer source = ((ImageIcon) button.getIcon()).getImage().getSource();
            button.setDisabledIcon(new ImageIcon(button.createImage(new FilteredImageSource(source, new ColorTintFilter(disabledIconColor)))));
            button.setDisabledSelectedIcon(new ImageIcon(button.createImage(new FilteredImageSource(source, new ColorTintFilter(disabledSelectedIconColor)))));
            button.setPressedIcon(new ImageIcon(button.createImage(new FilteredImageSource(source, new ColorTintFilter(mediumBlueAccentTwo)))));
            button.setRolloverIcon(new ImageIcon(button.createImage(new FilteredImageSource(source, new ColorTintFilter(rolloverIconColor)))));
            button.setRolloverSelectedIcon(new ImageIcon(button.createImage(new FilteredImageSource(source, new ColorTintFilter(oceanSecondary)))));
            button.setSelectedIcon(new ImageIcon(button.createImage(new FilteredImageSource(source, new ColorTintFilter(selectedIconColor)))));
        }
        else 
        {
            throw new IllegalStateException("setFiltredIcons faild, normal icon is null | Button : " + button);
        }
    }

    /**
     * Draws a uniform index in 0..size − 1 from the public list. With the 17 swatches added at
     * class initialization, each has a 1 in 17 chance. An empty list makes nextInt throw
     * IllegalArgumentException.
     */
    public static ColorPair pickRandomColorPair() 
    {
        return colorPairs.get(random.nextInt(colorPairs.size()));
    }

    public static ColorPair generateRandomColorPair() 
    {
        // nextInt(255) returns 0..254, so no channel ever reaches 255.
        int r1 = random.nextInt(255);
        int g1 = random.nextInt(255);
        int b1 = random.nextInt(255);
        int r2 = random.nextInt(255);
        int g2 = random.nextInt(255);
        int b2 = random.nextInt(255);
        // sum is the first colour's channel total minus the second's, and a pair is kept only when
        // that gap is at least 300 in either direction. Example: (200, 200, 200) against (50, 50,
        // 50) gives 600 − 150 = 450 and is kept; (100, 100, 100) against (50, 50, 50) gives 150
        // and is drawn again.
        int sum = r1 + g1 + b1 - r2 - g2 - b2;
        // Draw again while the two colours' channel sums are too close
        if (sum > -300 && sum < 300) 
        {
            // Each redraw is a recursive call, so every rejected pair adds one stack frame until a
            // pair passes.
            return generateRandomColorPair();
        }
        Color first = new Color(r1, g1, b1);
        Color second = new Color(r2, g2, b2);
        return new ColorPair(first, second);
    }

    /**
     * The icon reports a 0×0 size, so layout reserves no room for it. paintIcon ignores x and y
     * and centres an 8 px wide, 5 px tall triangle in the whole component, in the colour captured
     * at creation. For a 20×20 component the points are (6, 12), (10, 7), (14, 12), pointing up.
     */
    public static Icon createUpArrowIcon(Color color) 
    {
        return new Icon() 
        {
            @Override
            public void paintIcon(Component component, Graphics g, int x, int y) 
            {
                int width = component.getWidth();
                int height = component.getHeight();
                Graphics2D g2d = (Graphics2D) g;
                g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g2d.setColor(color);
                int[] xPoints = { (width / 2) - 4, width / 2, (width / 2) + 4 };
                int[] yPoints = { (height / 2) + 2, (height / 2) - 3, (height / 2) + 2 };
                g2d.fillPolygon(xPoints, yPoints, 3);
            }
            @Override
            public int getIconWidth() 
            {
                return 0;
            }
            @Override
            public int getIconHeight() 
            {
                return 0;
            }
        };
    }

    /**
     * The mirror of the up arrow: for a 20×20 component the points are (6, 8), (10, 13), (14, 8),
     * pointing down, with the same zero reported size.
     */
    public static Icon createDownArrowIcon(Color color) 
    {
        return new Icon() 
        {
            @Override
            public void paintIcon(Component component, Graphics g, int x, int y) 
            {
                int width = component.getWidth();
                int height = component.getHeight();
                Graphics2D g2d = (Graphics2D) g;
                g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                g2d.setColor(color);
                int[] xPoints = { (width / 2) - 4, width / 2, (width / 2) + 4 };
                int[] yPoints = { (height / 2) - 2, (height / 2) + 3, (height / 2) - 2 };
                g2d.fillPolygon(xPoints, yPoints, 3);
            }
            @Override
            public int getIconWidth() 
            {
                return 0;
            }
            @Override
            public int getIconHeight() 
            {
                return 0;
            }
        };
    }

    /**
     * Binds the toolkit's menu-shortcut modifier (Command on macOS) with C, X, V and A to the
     * DefaultEditorKit action names for copy, cut, paste and select-all. Each put replaces any
     * binding already held for that keystroke in the map. The action itself is looked up by name
     * in the focused component's action map when the key is pressed.
     */
    private static void bindClipboardShortcuts(InputMap inputMap) 
    {
        int menuShortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, menuShortcutMask), "copy-to-clipboard");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, menuShortcutMask), "cut-to-clipboard");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, menuShortcutMask), "paste-from-clipboard");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, menuShortcutMask), "select-all");
    }
}
