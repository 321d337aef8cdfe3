/*
 * Supplies edition-dependent branding and the standard activation and About dialogs. A static
 * initializer runs initBranding, which picks the application name, logo path and website from
 * FeatureFlags.edition, falling back to SettingsStore properties, and prepares or deletes the
 * splash image file; getLogoPath runs it again on every call. showAbout builds HTML text from
 * those fields and passes it to showHtmlDialog, which stacks the logo, the main text and an
 * optional minor text in a grid inside an option-pane dialog. The remaining methods show
 * activation messages, derive a three-digit version number and draw a shaded sphere image.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;
import velox.common.Utils;

public final class BrandingUtils {

    /**
     * Set by initBranding and used in the title of each dialog this class opens.
     */
    public static String appName;
    /**
     * Resource path passed to IconLoader.loadImage in showHtmlDialog and returned by getLogoPath.
     */
    public static String logoPath;
    public static String websiteUrl;

    /**
     * Each array holds a single option, so the activation error dialog shows exactly one button;
     * the surrounding spaces pad its label.
     */
    private static final Object[] exitOptions = {"   Exit   "};
    private static final Object[] cancelOptions = {"   Cancel   "};

    static {
        initBranding();
    }

    /**
     * showCloseOption chooses a 'Cancel' button instead of 'Exit'. The exception message is placed
     * below a fixed help text. The option the user picks is discarded, so the caller decides what
     * happens after the dialog closes.
     */
    public static void showActivationError(Exception exception, boolean showCloseOption) {
        final Object[] options = showCloseOption ? cancelOptions : exitOptions;
        Utils.runNowOrWait(() -> JOptionPane.showOptionDialog(null,
                "Check your internet connection or reinstall the app.\n" +
                        "Support email: support@marketscope.example\n" +
                        "\n" +
                        "Error details:\n" + exception.getMessage() + "\n\n",
                "Activation Problem - " + appName,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                options,
                options[0]));
    }

    public static void showActivationSuccess() {
        JOptionPane.showMessageDialog(null,
                "Thank you! Your product key is approved. Marketscope is ready to use.",
                "Activation Complete - " + appName,
                JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Builds a vertical GridBag stack: row 0 is the logo, row 1 is htmlText, and row 2 is
     * htmlTextMinor, added only when it is non-empty; y counts rows so the optional row lands
     * below the others.
     */
    private static void showHtmlDialog(Component parent, String htmlText, String htmlTextMinor) {

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        JLabel label = null;

        // The main text is wrapped in a centred HTML div, and only this text has its newlines
        // turned into <br>. The word 'Activated' is then recoloured green, so an activation status
        // that contains it stands out.
        htmlText = "<html>"
                + "<div align=\"center\">"
                + htmlText
                + "</div>"
                + "</html>";
        htmlText = htmlText.replace("\n", "<br>");
        htmlText = htmlText.replace("Activated", "<font color=\"#30C46E\">Activated</font>");
        // If the logo cannot be read, the dialog still opens with an empty label that keeps the
        // same padding.
        try {
            label = new JLabel(new ImageIcon(IconLoader.loadImage(logoPath)));
        } catch (IOException e) {
            Log.warn("Label_Logo() construction error", e);
            label = new JLabel();
        }
        label.setBorder(BorderFactory.createEmptyBorder(60, 0, 60, 0));

        JEditorPane textArea = new JEditorPane();
        textArea.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
        textArea.setText(htmlText);
        textArea.setEditable(false);
        textArea.setHighlighter(null);
        textArea.setSelectionColor(null);
        textArea.addHyperlinkListener(new HyperlinkListener() {

            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                    String url = e.getURL().toString();
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                    }
                    try {
                        Desktop.getDesktop().browse(URI.create(url));
                    } catch (IOException ex) {
                        Log.error("can't open URL: " + url, ex);
                    }
                }
            }
        });
        textArea.setBorder(BorderFactory.createEmptyBorder(0, 100, 0, 100));
        int y = 0;
        GridBagConstraints labelConstraint = new GridBagConstraints();
        labelConstraint.gridx = 0;
        labelConstraint.gridy = y++;
        panel.add(label, labelConstraint);
        GridBagConstraints htmlAreaConstraint = new GridBagConstraints();
        htmlAreaConstraint.gridx = 0;
        htmlAreaConstraint.gridy = y++;
        panel.add(textArea, htmlAreaConstraint);
        if(StringUtils.isNoneEmpty(htmlTextMinor)) {

            JEditorPane specialTextArea = new JEditorPane();
            specialTextArea.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
            specialTextArea.setText(htmlTextMinor);


            specialTextArea.setEditable(false);
            specialTextArea.setHighlighter(null);
            specialTextArea.setSelectionColor(null);

            // Right-click menu whose Copy item selects all of the minor text and copies it.
            // Because the highlighter was removed, a manual selection would not be visible to the
            // user.
            specialTextArea.addMouseListener(new MouseInputAdapter() {
                private JPopupMenu popupMenu = new JPopupMenu();
                JMenuItem copyItem = new JMenuItem("Copy");
                private JTextComponent target;

                {
                    copyItem.addActionListener(l -> {
                        target.selectAll();
                        target.copy();
                    } );

                    popupMenu.add(copyItem);
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // The modifiers are compared exactly, so only a plain right-click opens the
                    // menu; a right-click with Shift or Ctrl held is ignored.
                    if (e.getModifiers() == MouseEvent.BUTTON3_MASK) {
                        if (!(e.getSource() instanceof JTextComponent)) {
                            return;
                        } else {
                            target = (JTextComponent) e.getSource();
                            target.requestFocus();
                            copyItem.setEnabled(true);
                            popupMenu.show(e.getComponent(), e.getX(), e.getY());
                        }
                    }
                }
            });

            specialTextArea.setBorder(BorderFactory.createEmptyBorder(0, 100, 67, 100));

            GridBagConstraints specialTextAreaConstraint = new GridBagConstraints();
            specialTextAreaConstraint.gridx = 0;
            specialTextAreaConstraint.gridy = y++;
            panel.add(specialTextArea, specialTextAreaConstraint);
        }
        // The OK button that JOptionPane creates is found by its text and enlarged. Its parent
        // panel is switched to GridBagLayout, which centres the single button.
        JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE);
        JButton button = findOkButton(optionPane.getComponents());
        button.setPreferredSize(new Dimension(170, 40));
        ((JPanel) (button).getParent()).setLayout(new GridBagLayout());

        // JOptionPane.createDialog returns a modal dialog, so setVisible blocks until the user
        // closes it.
        JDialog dialog = optionPane.createDialog(parent, "About - " + appName);
        dialog.setVisible(true);
    }

    /**
     * Searches nested JPanels depth-first for a JButton whose text is exactly 'OK'; returns null
     * when none is found.
     */
    private static JButton findOkButton(Component[] components) {
        JButton button = null;

        for (Component component : components) {
            if (component instanceof JButton && ((JButton) component).getText().equals("OK")) {
                button = (JButton) component;
                break;
            } else if (component instanceof JPanel) {
                button = findOkButton(((JPanel) component).getComponents());
            }
        }
        return button;
    }

    /**
     * The DX edition adds two extra links before the website link. The activation state comes
     * last, where showHtmlDialog's green highlight of 'Activated' can apply. The minor text gets
     * no <br> conversion.
     */
    public static void showAbout(Component parent) {
        showHtmlDialog(parent, (appName+" - helping traders gain an in-depth view\nof the order book and order flow") +
                        "\n\n" +
                        "For more information, please visit:\n" +
                        (FeatureFlags.edition == FeatureFlags.EditionKind.DX ? "<a href='http://www.softhouse.example'><font color=\"#1593CE\">www.softhouse.example</font></a>\n" : "") +
                        (FeatureFlags.edition == FeatureFlags.EditionKind.DX ? "<a href='http://www.feedhouse.example'><font color=\"#1593CE\">www.feedhouse.example</font></a>\n" : "") +
                        "<a href='http://" + websiteUrl + "'><font color=\"#1593CE\">" + websiteUrl + "</font></a>\n"
                        +
                        "\n" +
                        "Version: " + VersionInfo.version +
                        "\n" +
                        "Activation Status: " + LicenseActivation.getActivationState()
                        + "\n",
                FeatureFlags.aboutDetailsText + "\n\n"
        );
    }


    /**
     * Strips the dots, pads with zeros to at least three digits and keeps the first three. For
     * example, '1.2' becomes '12', then '120', which gives 120; '7.4.12' becomes '7412', which
     * gives 741. Any non-digit left after the dots are removed makes parseInt throw
     * NumberFormatException.
     */
    public static int getVersionNumber() {
        String replaceAll = velox.bookmap.VersionInfo.version.replaceAll("\\.", "");
        while (replaceAll.length() < 3) {
            replaceAll += "0";
        }
        return Integer.parseInt(replaceAll.substring(0, 3));
    }


    /**
     * Runs from the static initializer and again on each getLogoPath call, so the three fields and
     * the splash file are recomputed from the current edition every time. Editions without a fixed
     * name or website read them from SettingsStore.
     */
    public static void initBranding() {
        appName = FeatureFlags.edition == FeatureFlags.EditionKind.DX ? "Feedhouse Marketscope"
                    : FeatureFlags.edition == FeatureFlags.EditionKind.CT ? "CT Marketscope"
                    : FeatureFlags.edition == FeatureFlags.EditionKind.CTU ? "CTU Marketscope"
                    : SettingsStore.getProperty("application_name");

        // The suffix selects the edition's logo, and editions without a suffix use the plain file.
        // BuildFlags.iconColor chooses '.png'; otherwise the '_l.png' variant is used.
        logoPath = "resources/icons/newBookmapLAF/toolsbar/logo"+
                (FeatureFlags.edition == FeatureFlags.EditionKind.DX ? "-dx" :
                (FeatureFlags.edition == FeatureFlags.EditionKind.HELDENTAL ? "-heldental" :
                (FeatureFlags.edition == FeatureFlags.EditionKind.CT ? "-ct" :
                (FeatureFlags.edition == FeatureFlags.EditionKind.CTU ? "-ctu" : "")))) +
                (BuildFlags.iconColor ? ".png" : "_l.png");

        websiteUrl = FeatureFlags.edition == FeatureFlags.EditionKind.CT ? "ct-partner.example"
                   : FeatureFlags.edition == FeatureFlags.EditionKind.CTU ? "ctu-partner.example"
                   : SettingsStore.getProperty("website_url");

        // CT and CTU copy their edition-named splash resource over
        // SplashScreenFrame.splashImageFile, and every other edition deletes that file, so no
        // previously copied image is left behind. An IOException is rethrown unchecked; when this
        // runs during static initialization it surfaces as ExceptionInInitializerError.
        if (FeatureFlags.edition == FeatureFlags.EditionKind.CT || FeatureFlags.edition == FeatureFlags.EditionKind.CTU) {
            try {
                FileUtils.copyInputStreamToFile(
                        SplashScreenFrame.class.getResourceAsStream("/resources/icons/splashscreen-" + FeatureFlags.edition + ".png"),
                        SplashScreenFrame.splashImageFile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            SplashScreenFrame.splashImageFile.delete();
        }
    }

    /**
     * Renders a 2r by 2r ARGB image of a lit sphere. Each pixel is expressed relative to the
     * centre in units of r. Pixels outside the unit disc stay fully transparent. Pixels inside get
     * a grey level, at 0.75 alpha, taken from the dot product of the surface normal with the unit
     * light vector (0.6, 0, 0.8).
     */
    public static BufferedImage createLogoImage(float r) {

        float size = 2 * r;

        final float[] ToLight = {0.6f, 0, 0.8f};
        final float[] center = {r, r};
        final float[] colorRGBA = {1, 1, 1, .75F};
        final float[] zero = {0, 0, 0, 0};
        final float ambientWhiteLevel = 0.02f;
        final double power = 0.7;

        BufferedImage imgOut = new BufferedImage((int) size, (int) size, BufferedImage.TYPE_INT_ARGB);

        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                float[] posRel = {(x - center[0]) / r, (y - center[1]) / r};
                float rho = (float) Math.sqrt(Math.pow(posRel[0], 2) + Math.pow(posRel[1], 2));
                float[] outRGBA;
                // checking if the point can be a part of the sphere surface
                if (rho <= 1) {
                    float[] rayTo = new float[3];
                    rayTo[0] = posRel[0];
                    rayTo[1] = posRel[1];
                    // Surface normal of the unit sphere at this pixel: x and y are the relative
                    // position, and z is chosen so the vector has length 1.
                    rayTo[2] = (float) Math.sqrt(1 - rho * rho); // z coordinate
                    // At the centre pixel, rayTo is (0,0,1), so the dot product is 0.8. Then
                    // 0.8^0.7 ≈ 0.855, squared ≈ 0.732, times 0.98 ≈ 0.717, plus 0.02 gives 0.737,
                    // and its square root is ≈ 0.86 grey. Faces turned away from the light clamp
                    // to 0 and leave sqrt(0.02) ≈ 0.14, so no visible point is fully black.
                    float diff = Math.max(dotProduct(rayTo, ToLight), 0);
                    diff = (float) Math.pow(diff, power);
                    float white = 1 - ambientWhiteLevel;
                    white = diff * diff * white;
                    white = (float) Math.sqrt(white + ambientWhiteLevel);
                    outRGBA = new float[]{
                            white * colorRGBA[0],
                            white * colorRGBA[1],
                            white * colorRGBA[2],
                            colorRGBA[3]
                    };
                } else {
                    outRGBA = zero;
                }
                Color color = new Color(outRGBA[0], outRGBA[1], outRGBA[2], outRGBA[3]);
                imgOut.setRGB(x, y, color.getRGB());
            }
        }
        return imgOut;
    }

    /**
     * Iterates over the length of a, so b must be at least as long.
     */
    private static float dotProduct(float[] a, float[] b) {
        float sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    /**
     * BuildFlags.useBrandingLogo always returns the edition logo. Otherwise only NO_BRANDING
     * differs, choosing between two fixed files by the neutral flag.
     */
    public static String getLogoPath(boolean neutral) {
        initBranding();

        if (BuildFlags.useBrandingLogo) {
            return logoPath;
        }

        if (FeatureFlags.edition == FeatureFlags.EditionKind.NO_BRANDING) {
            if (neutral) {
                return "resources/icons/newBookmapLAF/toolsbar/logo-dx.png";
            }
            return "resources/icons/newBookmapLAF/toolsbar/logo.png";
        } else {
            return logoPath;
        }
    }
}
