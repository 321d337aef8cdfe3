/*
 * A label that paints a branding logo and, when a URL is set, opens it in the desktop browser on
 * click. The image is loaded through an RGB filter that makes every pixel of one chosen colour
 * fully transparent. Any failure while building the label is logged, and the label is left without
 * an image.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.net.URI;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import velox.api.layer1.common.Log;
import velox.common.Utils;

class LogoLabel extends JLabel {
    /**
     * For the two listed editions the URL is built from the branding website; otherwise it comes
     * from a property and may be null, which leaves out the hand cursor, the tooltip and the click
     * action.
     */
    private final String logoUrl = (FeatureFlags.edition == FeatureFlags.EditionKind.CT || FeatureFlags.edition == FeatureFlags.EditionKind.CTU) ? "http://" + BrandingUtils.websiteUrl : SettingsStore.getProperty("logo_url");
    private Image logoImage = null;
    private int xOffset = 0;

    LogoLabel(boolean invert) {
        super();

        try {
            if (this.logoUrl != null) {
                this.setCursor(new Cursor(Cursor.HAND_CURSOR));
                this.setToolTipText(this.logoUrl);
            }

            Image rawLogo = (new ImageIcon(IconLoader.load(BrandingUtils.getLogoPath(invert)))).getImage();

            RGBImageFilter filterPng = new RGBImageFilter() {
                // Black or white depending on the icon-colour build flag, with the alpha forced to
                // opaque for comparison.
                int opaqueColor = (BuildFlags.iconColor ? Color.BLACK : Color.WHITE).getRGB() | 0xFF000000;

                public final int filterRGB(int x, int y, int argb) {
                    // Alpha is ignored when matching, and a matching pixel loses its alpha; for
                    // example, 0x80000000 ORed with 0xFF000000 equals opaque black, so it becomes
                    // 0x000000.
                    if ((argb | 0xFF000000) == opaqueColor) {
                        return argb &= 0xFFFFFF;
                    } else {
                        return argb;
                    }
                }
            };
            FilteredImageSource imageSrc = new FilteredImageSource(rawLogo.getSource(), filterPng);
            // ImageIcon loads the filtered image fully. The label itself can't watch it: JLabel
            // drops images that are not its icon, which cancels the loading halfway.
            this.logoImage = new ImageIcon(Toolkit.getDefaultToolkit().createImage(imageSrc)).getImage();


            this.setPreferredSize(new Dimension(this.logoImage.getWidth(this) + this.xOffset, this.logoImage.getHeight(this)));

            this.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (LogoLabel.this.logoUrl != null) {
                        // Browsing runs on a new thread so the click handler returns at once; a
                        // failure is only logged.
                        Utils.newThread(() -> {
                            try {
                                Desktop.getDesktop().browse(new URI(LogoLabel.this.logoUrl));
                            } catch (Exception ex) {
                                Log.warn("browse failed: " + LogoLabel.this.logoUrl, ex);
                            }

                        }).start();
                    }
                }
            });

        } catch (Exception e) {
            // After any failure here the label stays without an image, and paintComponent draws
            // only the standard label.
            Log.warn("Label_Logo() construction error", e);

        }
    }

    /**
     * Draws the filtered logo at the horizontal offset, on top of the normal label painting.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (this.logoImage != null)
            ((Graphics2D) g).drawImage(this.logoImage, this.xOffset, 0, null);

    }
}
