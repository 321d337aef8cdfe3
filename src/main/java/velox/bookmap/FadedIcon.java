/*
 * Wraps another icon so that it paints translucently: paintIcon draws the wrapped icon through a
 * SrcOver composite at the current alpha, which setAlpha can change between paints. Size queries
 * go to the wrapped icon, and image-related calls are forwarded only when it is an ImageIcon.
 */
package velox.bookmap;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.ImageObserver;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class FadedIcon extends ImageIcon {
    private Icon icon;
    private Image image;
    /**
     * Must lie between 0 and 1, because paintIcon passes it to AlphaComposite.derive, which throws
     * for other values.
     */
    private float alpha;

    public FadedIcon(Icon icon, float alpha) {
        this.icon = icon;
        this.alpha = alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public Image getImage() {
        // Returns the image recorded by the most recent paintIcon, so it is null before the first
        // paint or when the wrapped icon is not an ImageIcon.
        return this.image;
    }

    @Override
    public void setImage(Image image) {
        if (this.icon instanceof ImageIcon) {
            ((ImageIcon) this.icon).setImage(image);
        }
    }

    @Override
    public int getImageLoadStatus() {
        return this.icon instanceof ImageIcon ? ((ImageIcon) this.icon).getImageLoadStatus() : 0;
    }

    @Override
    public ImageObserver getImageObserver() {
        return this.icon instanceof ImageIcon ? ((ImageIcon) this.icon).getImageObserver() : null;
    }

    @Override
    public void setImageObserver(ImageObserver observer) {
        if (this.icon instanceof ImageIcon) {
            ((ImageIcon) this.icon).setImageObserver(observer);
        }

    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (this.icon instanceof ImageIcon) {
            this.image = ((ImageIcon) this.icon).getImage();
        } else {
            this.image = null;
        }

        // Drawing on a copy keeps the composite change away from the caller's Graphics; the copy
        // is disposed afterwards.
        Graphics2D g2d = (Graphics2D) g.create();
        Composite alphaComposite = AlphaComposite.SrcOver.derive(
                alpha);
        g2d.setComposite(alphaComposite);
        icon.paintIcon(c, g2d, x, y);
        g2d.dispose();
    }

    @Override
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
