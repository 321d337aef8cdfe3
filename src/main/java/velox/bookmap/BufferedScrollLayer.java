/*
 * Keeps a layer's drawn content in two same-size off-screen images and copies the front one to the
 * window on each paint. Content is redrawn through drawContent only after invalidate or a resize;
 * a resize first rebuilds both images. On a horizontal content-offset reset the images swap roles,
 * and the old picture is copied shifted by dx into the cleared front image, so the scroll does not
 * need a full redraw. Subpixel X offsets are accepted but have no effect.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

/**
 * Renders content into an off-screen buffer and shifts the buffer when the content offset is reset
 *
 */
public abstract class BufferedScrollLayer extends BaseLayer implements SubpixelLayer {

    /**
     * Front buffer: the image copied to the window and the target of drawContent.
     */
    private BufferedImage image;
    /**
     * Holds the previous frame while resetContentOffset shifts it into the front buffer.
     */
    private BufferedImage backImage;
    /**
     * Starts true so the first paint fills the buffer; that first draw is reported to drawContent
     * as a scroll update.
     */
    private boolean needsRedraw = true;
    private boolean sizeChanged = false;

    /**
     * Replaces both buffers at the current width and height, so all earlier content is lost and a
     * redraw must follow. The accelerated path makes translucent images compatible with the
     * default screen; the other path makes plain ARGB images.
     */
    private void createBuffers() {
        if (BufferStrategyPainter.acceleratedTexturesEnabled) {
            GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDefaultConfiguration();
            image = gc.createCompatibleImage(width, height, java.awt.Transparency.TRANSLUCENT);
            image.setAccelerationPriority(1f);
            backImage = gc.createCompatibleImage(width, height, java.awt.Transparency.TRANSLUCENT);
            backImage.setAccelerationPriority(1f);
        } else {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            backImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
    }

    /**
     * Only sets a flag; the redraw happens on the next visible paint.
     */
    protected void invalidate() {
        needsRedraw = true;
    }

    /**
     * isScrollUpdate is false only for the draw into freshly created buffers after a resize, and
     * true for every other redraw.
     */
    protected abstract void drawContent(Graphics2D g, boolean isScrollUpdate);

    @Override
    protected void resetContentOffset(int dx) {
        // Example with dx = 10: old column 10 lands at column 0, and the rightmost 10 columns stay
        // transparent until content is drawn there.
        super.resetContentOffset(dx);

        BufferedImage t = image;
        image = backImage;
        backImage = t;

        Graphics2D g = (Graphics2D) image.getGraphics();
        // clearRect fills with the background colour, so a fully transparent background makes the
        // uncovered columns empty rather than leaving stale pixels from an older frame.
        g.setBackground(new Color(255, 255, 255, 0));
        g.clearRect(0, 0, width, height);
        g.drawImage(backImage, -dx, 0, width, height, null);
        g.dispose();
    }

    /**
     * Buffers are created at once, so width and height must already be positive here.
     */
    protected BufferedScrollLayer(int x, int y, int width, int height) {
        super(x, y, width, height);
        createBuffers();
    }

    public BufferedScrollLayer() {
        this(0, 0, 1, 1);
    }

    @Override
    public void resize(int width, int height) {
        // Buffer rebuilding is deferred to paint; this only marks the size as changed.
        super.resize(width, height);
        sizeChanged = true;
    }

    @Override
    public void paint(Dimension wndSize, Graphics2D g) {
        if (!visible) {
            return;
        }

        super.paint(wndSize, g);

        if (sizeChanged) {
            // A resize takes precedence and also clears a pending redraw, because the full draw
            // into the new buffers covers it.
            needsRedraw = false;
            sizeChanged = false;
            createBuffers();
            Graphics2D tg = (Graphics2D) image.getGraphics();
            drawContent(tg, false);
            tg.dispose();
        } else if (needsRedraw) {
            needsRedraw = false;
            Graphics2D tg = (Graphics2D) image.getGraphics();
            drawContent(tg, true);
            tg.dispose();
        }

        // y counts from the window bottom; with window height 600, y = 100 and height 200, the
        // image is drawn at screenY 300.
        int screenY = wndSize.height - y - height;

        g.drawImage(image, x, screenY, null);
    }

    @Override
    public void setSubpixelXOffset(float xOffset) {
        // Subpixel offsets are ignored
    }
}
