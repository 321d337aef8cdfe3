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

/**
 * Holds the shared palette, fonts, painters and icons, and writes them into the current look and
 * feel's defaults table. All state is static.
 */
public class BookmapUiDefaults {
    private final static Color darkPanelColor = new Color(35, 51, 59);
    private final static Color colorSlateDark = new Color(75, 90, 100);
    private final static Color colorSlateMid = new Color(61, 79, 88);
    /**
     * The single-int constructor reads 0xRRGGBB and always produces an opaque color.
     */
    private final static Color brightBlue = new Color(0x0b86dc);
    private final static Color mediumBlue = new Color(0x0b86bf);
    private final static Color mutedSlate = new Color(0x59666d);
    private final static Color darkColor = new Color(0x485c66);
    private final static Color steelBlue = new Color(96, 125, 139);
    private final static Color accentBlue = new Color(0x03a9f4);
    /**
     * Alpha 180 of 255, about 71% opaque.
     */
    private final static Color accentBlueTranslucent = new Color(3, 169, 244, 180);
    private final static Color nearBlack = new Color(38, 50, 56);
    private final static Color charcoal = new Color(67, 84, 92);
    private final static Color errorColor = new Color(198, 123, 123);
    private final static Color lightSlate = new Color(119, 136, 144);
    private final static Color midSlate = new Color(102, 120, 130);
    private final static Color azureBlue = new Color(0x1496f1);
    private final static Color paleBlue = new Color(0x74d0ff);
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
    public static final Color frost = new Color(174, 199, 211);
    public static final Color brandBlueColor = new Color(0x008ac9);
    public static final Color accentColor = new Color(67, 92, 104);
    public static final Color hoverColor2 = new Color(0x607a87);
    public static final Color deepSlate2 = new Color(0x4e646e);
    public static final Color colorPaleGray = new Color(0xb5c3ca);
    public static final Color darkSteel = new Color(60, 76, 84);
    public static final Color colorGray = new Color(115, 130, 138);
    public static final Color defaultTabColor = new Color(199, 214, 222);
    public static final Color brightCyan = new Color(0x84d9ff);
    public static final Color white = Color.WHITE;
    /**
     * Aliases hold the same Color instance as their base. Color is immutable, so sharing is
     * harmless, but changing a base constant changes every alias that points at it. An alias must
     * be declared below its base, or the forward reference will not compile.
     */
    public static final Color frostAccent = frost;
    public static final Color activeAccentColor = accentBlue;
    public static final Color colorBlueFocus = brandBlueColor;
    public static final Color deepTealAccent = accentColor;
    public static final Color pressedIconColor = hoverColor2;
    private static final Color colorTableCellBackground = slateGrey;
    private static final Color bluishGreyAlt = bluishGrey;
    public static final Color stoneBlueRef = stoneBlue;
    /**
     * Alpha 0, so fills with it leave the target unchanged under the default source-over
     * composite.
     */
    public static final Color transparentColor = new Color(0, 0, 0, 0);
    public static final Color midSlateAlt = midSlate;
    public static final Color charcoalAlt = charcoal;
    public static final Color blinkingColor = emeraldGreen;
    public static final Color paleAccent = paleBlue;
    public static final Color azureAccent = azureBlue;
    private static final Color deepSlateRef = deepSlate2;
    private static final Color inkAlt = colorSlateMid;
    private static final Color colorSlateAlt = smokeSlate;
    private static final Color colorDividerBackground = darkPanelColor;
    private static final Color colorTableSelection = darkSteel;
    private static final Color colorTableAlternateRow = colorGray;
    private static final Color colorTableSelectedBackground = Color.WHITE;
    private static final Color colorTableSelectedText = mediumBlue;
    private static final Color mediumBlueAccent = colorSlateLight;
    private static final Color denimAlt = tealSlate;
    private static final Color disabledColor = colorSlateMid;
    private static final Color hoverColor = colorSlateMid;
    private static final Color inkQuaternary = deepSlate2;
    private static final Color iconTintColor = colorSlateMid;
    private static final Color colorTabSelectedFill = mediumBlue;
    private static final Color frameColor = colorSlateLight;
    private static final Color denimSecondary = mediumBlue;
    private static final Color colorTabSelectedEdge = nearBlack;
    private static final Color colorScrollEnabled = colorSlateMid;
    private static final Color colorScrollDisabled = steelBlue;
    private static final Color colorScrollThumbEdge = steelBlue;
    private static final Color pressedBorderColor = brandBlueColor;
    private static final Color iconColor = Color.WHITE;
    private static final Color charcoalSecondary = charcoal;
    public static final Color whiteOpaque = Color.WHITE;
    /**
     * White at alpha 220 of 255, about 86% opaque.
     */
    public static final Color overlayColor = new Color(255, 255, 255, 220);
    private static final Color baseTextColor = accentBlue;
    public static final Color disabledIconColor = denimAlt;
    public static final Color disabledSelectedIconColor = pressedIconColor;
    public static final Color mediumBlueAccentTwo = colorTableSelectedText;
    public static final Color rolloverIconColor = baseTextColor;
    public static final Color oceanSecondary = colorBlueFocus;
    public static final Color selectedIconColor = activeAccentColor;
    /**
     * Public and mutable. It is filled once during class initialization with 17 pairs, all with
     * white text. A second call to fillSwatches would append duplicates.
     */
    public static List<ColorPair> colorPairs = new ArrayList<>();

    private static final Insets checkBoxMargins = new Insets(2, 0, 2, 0);
    private static final Insets zeroMargins = new Insets(0, 0, 0, 0);
    private static final Insets menuMargins = new Insets(11, 14, 10, 13);
    private static final Insets popupMargins = new Insets(13, 0, 13, 0);
    private static Dimension defaultSize = new Dimension(500, 200);
    public static final Insets dialogInsets = new Insets(30, 45, 30, 45);

    public static final Font baseFont;
    public static final Font robotoBold;
    private static final Random random;

    static {
        random = new Random();
        // A font failure aborts class initialization with ExceptionInInitializerError. After that,
        // every later use of this class fails with NoClassDefFoundError, not just font lookups.
        try {
            // The path has no leading slash because ClassLoader resources are resolved from the
            // classpath root. deriveFont(14.0f) sets a 14 pt size. The catch below must throw so
            // that both final fonts are definitely assigned.
            baseFont = Font.createFont(Font.TRUETYPE_FONT, BookmapUiDefaults.class.getClassLoader().getResourceAsStream("resources/fonts/roboto/RobotoBm-Medium.ttf")).deriveFont(14.0f);
            robotoBold = Font.createFont(Font.TRUETYPE_FONT, BookmapUiDefaults.class.getClassLoader().getResourceAsStream("resources/fonts/roboto/RobotoBm-Bold.ttf")).deriveFont(14.0f);
        } catch (FontFormatException | IOException e) {
            throw new RuntimeException("Faild to load fonts", e);
        }
        // Runs inside the static initializer. This is fine only because static fields and blocks
        // run in textual order and colorPairs is declared and created above this block.
        fillSwatches();
    }

    /**
     * Draws nothing. Registering it under a painter key suppresses that part of the painting.
     */
    private final static Painter<Component> emptyPainter = new Painter() {

        public void paintComponent(Graphics2D g, Component c, int width, int height) {

        }

        @Override
        public void paint(Graphics2D g, Object object, int width, int height) {
            // The Painter is raw, so this cast throws ClassCastException if the painter is
            // registered for something that is not a Component.
            paintComponent(g, (Component)object, width, height);
        }

    };

    private final static Painter<Component> componentPainter = new Painter() {

        public void paintComponent(Graphics2D g, Component c, int width, int height) {
            // Both client properties are keyed by their Class object, so callers must put them
            // with Placement.class and ConfigSection.class as keys. The cast requires a
            // JComponent.
            Placement placement = (Placement) ((JComponent) c).getClientProperty(Placement.class);
            ConfigSection configSection = (ConfigSection) ((JComponent) c).getClientProperty(ConfigSection.class);
            // The color depends on ConfigSection: MINOR uses inkAlt, INDICATORS_CONFIG uses
            // colorSlateAlt, and anything else, including no property, uses deepSlateRef.
            if (configSection != null && configSection.equals(ConfigSection.MINOR)) {
                g.setColor(inkAlt);
            } else if (configSection != null && configSection.equals(ConfigSection.INDICATORS_CONFIG)) {
                g.setColor(colorSlateAlt);
            } else {
                g.setColor(deepSlateRef);
            }
            // In a toolbar, the one-pixel line is a fixed 30 px long, spanning x = 5 to 34
            // whatever the width. Everywhere else it spans the full width along the top edge.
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
     * Components still on their default background are filled with the fully transparent color,
     * which leaves whatever lies underneath visible. Any other component gets its own background
     * color.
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
     * These stay null until install() runs loadImages, and stay null afterwards for any file that
     * failed to load.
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
    public static Icon errorIcon = null;
    private static Icon informationIcon = null;
    private static Icon questionIcon = null;
    public static Icon warningIcon = null;
    private static Map<Object, Object> customValues = new TreeMap<Object, Object>();
    /**
     * Captured once, when the class is initialized. The look and feel must already be set by then:
     * a later UIManager.setLookAndFeel swaps in a new defaults table, and everything install()
     * writes here would no longer be consulted.
     */
    private static final UIDefaults defaults = UIManager.getLookAndFeelDefaults();

    // Image filters: the hover and pressed filters scale two channels to tint the icon, the dim filter halves all channels
    private static final RGBImageFilter hoverFilter = new RGBImageFilter() {
        @Override
        public int filterRGB(int x, int y, int rgb) {
            int alpha = (rgb >> 24) & 0xFF;
            int red   = (rgb >> 8) & 0xFF;
            int green = (rgb >> 16) & 0xFF;
            int blue  = (rgb >> 0) & 0xFF;
            
            // For an opaque white pixel this filter yields 0xFF84D9FF (brightCyan): 255 * 0x84 /
            // 0xFF = 0x84, 255 * 0xd9 / 0xFF = 0xd9, and blue stays 0xFF. The factors are at most
            // 1, so no channel can overflow into the next byte.
            red = (int) ((double)red * 0x84 / 0xFF);
            green = (int) ((double)green * 0xd9 / 0xFF);

            return  (alpha << 24) | (red << 16) | (green << 8) | (blue << 0);
        }
    };

    private static final RGBImageFilter pressedFilter = new RGBImageFilter() {
        @Override
        public int filterRGB(int x, int y, int rgb) {
            int alpha = (rgb >> 24) & 0xFF;
            int red   = (rgb >> 8) & 0xFF;
            int green = (rgb >> 16) & 0xFF;
            int blue  = (rgb >> 0) & 0xFF;
            
            // For an opaque white pixel the result is 0xFF03A9FF. Alpha and blue are passed
            // through unchanged.
            red = (int) ((double)red * 0x03 / 0xFF);
            green = (int) ((double)green * 0xa9 / 0xFF);

            return  (alpha << 24) | (red << 16) | (green << 8) | (blue << 0);
        }
    };

    private static final RGBImageFilter dimFilter = new RGBImageFilter() {
        @Override
        public int filterRGB(int x, int y, int rgb) {
            int alpha = (rgb >> 24) & 0xFF;
            int red   = (rgb >> 8) & 0xFF;
            int green = (rgb >> 16) & 0xFF;
            int blue  = (rgb >> 0) & 0xFF;

            // An opaque white pixel becomes 0xFF7F7F7F, since 255 * 0.5 truncates to 127. Alpha is
            // not halved, so transparent and opaque areas keep their coverage.
            return  (alpha << 24) | ((int)(red * 0.5) << 16) | ((int)(green * 0.5) << 8) | ((int)(blue * 0.5) << 0);
        }
    };
    
    /**
     * putOptionPaneIcons must run after loadImages, because it reads the icon fields that
     * loadImages sets.
     */
    public static void install() {
        // Set before anything is installed. AWT reads this property to skip erasing heavyweight
        // component backgrounds.
        System.setProperty("sun.awt.noerasebackground", "true");
        try {
            // A failed load is only logged, and install() carries on. Images read before the
            // failing file keep their value, and the rest stay null.
            loadImages();
        } catch (IOException e) {
            Log.error("Image loading failed", e);
        }
        installFontDefaults();
        installCommonDefaults();
        installPainters();
        installTextDefaults();
        installCheckBoxDefaults();
        installRadioButtonDefaults();
        installToggleButtonPainters();
        installComboBoxDefaults();
        installSpinnerDefaults();
        installSliderPainters();
        installProgressBarPainters();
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
        setupRootAndPanel();
        putBorderColors();
        registerUiClasses();
        // Only on macOS. The input maps are fetched from the defaults as they stand after all the
        // installs above.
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

    private static void putBorderColors() {
        // These keys are not standard Swing keys, so Swing itself never reads them.
        defaults.put("bookmap.header_border.color", colorSlateDark);
        defaults.put("bookmap.tiny_border.color", colorGray);
        defaults.put("bookmap.tiny_border_inner_part.color", colorTableCellBackground);
    }

    /**
     * Swing resolves each UI delegate by the class name stored under these keys. Components
     * created afterwards get these delegates, while existing ones keep theirs until updateUI is
     * called.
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
     * 17 pairs in five groups of related shades, sizes 4, 3, 3, 4 and 3. Appending changes the
     * list's size and indices.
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

    private static void setupRootAndPanel() {
        AcrylLookAndFeel.setTheme(new AcrylDefaultTheme());
        defaults.put("RootPaneUI", NewBookmapRootPaneUi.class.getName());
        defaults.put("PanelUI", NewBookmapPanelUi.class.getName());
        defaults.put("bookmap.info_panel.background", darkPanelColor);
        defaults.put("panel.drag_mode.background", colorTableCellBackground);
    }

    private static void putOptionPaneIcons() {
        // UIDefaults.put with a null value removes the key. So if an icon failed to load, the
        // option pane falls back to the look and feel's own icon for that message type.
        defaults.put("OptionPane.errorIcon", errorIcon);
        defaults.put("OptionPane.informationIcon", informationIcon);
        defaults.put("OptionPane.questionIcon", questionIcon);
        defaults.put("OptionPane.warningIcon", warningIcon);
    }

    private static void putScrollPanePainters() {
        // Both the focused and unfocused states get the empty painter, so gaining focus does not
        // make a scroll pane border appear.
        defaults.put("ScrollPane[Enabled+Focused].borderPainter", emptyPainter);
        defaults.put("ScrollPane[Enabled].borderPainter", emptyPainter);
    }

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

    private static void putSeparatorPainters() {
        Painter componentPainter2 = BookmapUiDefaults.componentPainter;
        // The same painter is used for the enabled and disabled states, so a disabled separator
        // looks exactly like an enabled one.
        defaults.put("Separator[Enabled].backgroundPainter", componentPainter2);
        defaults.put("Separator[Disabled].backgroundPainter", componentPainter2);
    }

    private static void putCheckBoxMargins() {
        // Insets are top, left, bottom, right: 2 px above and below, and none at the sides.
        defaults.put("CheckBox.contentMargins", checkBoxMargins);
    }
}
