/*
 * Lets the mouse single out one chart indicator. Hit scores come from the wrapped painter. While
 * the indicator is active, the painter draws highlighted, an ObservedPainter's line widths grow by
 * one, and a coloured name-tag image goes to a LayerIconListener at the painter's last Y pixel.
 * The tag is re-rendered when the painter's value changes or the inner indicator under the mouse
 * changes. It is re-sent on layout changes, but only while highlighted. The highlighted flag and
 * the icon hand-off share one lock, so activation, deactivation and refresh cannot interleave.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import velox.common.MutablePair;

public class HighlightableIndicator extends ContextMenuMouseListener {
    private final WrappedPainter source;
    private final LayerIconListener iconListener;
    /**
     * These are the base widths read at construction. Highlighting adds one to each, and
     * deactivation restores exactly these values.
     */
    private final int leftLineWidth;
    private final int rightLineWidth;
    protected final String label;
    private BufferedImage icon;
    private boolean highlighted=false;
    /**
     * Guards the highlighted flag and every call to the icon listener made from activation,
     * deactivation and refreshIcon.
     */
    private Object lock=new Object();
    /**
     * Starts at 0, so the first mouse move that reports a non-zero id triggers a re-render.
     */
    private int lastHighScoredId;

    public HighlightableIndicator(ObservedPainter painter, SettingsNavigator chartMenuManager, PixelRange coordinates, String label, LayerIconListener iconListener) {
        super(chartMenuManager, coordinates);
        this.source = painter;
        this.label = label;
        this.iconListener = iconListener;
        this.leftLineWidth = painter.getLeftLineWidth();
        this.rightLineWidth = painter.getRightLineWidth();

        // A value change re-renders the tag and then re-sends it. A layout change re-sends the
        // existing image, whose position comes from getLastYPixel.
        painter.addValueListener(() -> {
            updateIcon();
            refreshIcon();
        });
        painter.addLayoutListener(() -> {
            refreshIcon();
        });
        updateIcon();
    }

    /**
     * This variant registers no listeners and uses zero base widths. Its tag is rendered here, and
     * is rendered again only for a UserIndicatorApi inner, on activation, deactivation or a change
     * of high-scored id.
     */
    public HighlightableIndicator(PainterAdapter painter, SettingsNavigator chartMenuManager, PixelRange coordinates, String label, LayerIconListener iconListener) {
        super(chartMenuManager, coordinates);
        this.source = painter;
        this.label = label;
        this.iconListener = iconListener;
        this.leftLineWidth = 0;
        this.rightLineWidth = 0;

        updateIcon();
    }

    private void updateIcon() {
        // Without a colour the previous icon is kept, which is null until a colour first appears;
        // in that case null is what the listener receives.
        if (source.getColor() == null) {
            return;
        }

        icon = renderLabel(label, source.getColor());
    }

    @Override
    protected int computeCellIndex(int x, int y) {
        return source.getDataInPixelScore(x, y);
    }

    @Override
    public void onActivated() {
        synchronized (lock) {
            // A UserIndicatorApi inner gets its tag rebuilt here as well as in mouseMoved before
            // the icon is shown.
            if (source.getInner() instanceof UserIndicatorApi) {
                updateIcon();
            }
            // Set before refreshIcon, which sends nothing while the flag is false.
            highlighted = true;

            if (source instanceof ObservedPainter) {
                ((ObservedPainter) source).setLineWidth(leftLineWidth + 1, rightLineWidth + 1);
            }
            source.setHighlighted(true);
            refreshIcon();
        }
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        // Re-renders and re-sends only when the inner indicator's last high-scored id differs from
        // the one seen before, so plain pointer motion over the same indicator does no drawing.
        if (source.getInner() instanceof UserIndicatorApi) {
            int highScoredIndicatorId = ((UserIndicatorApi)source.getInner()).getLastHighScoredIndicatorId();
            if (lastHighScoredId != highScoredIndicatorId) {
                updateIcon();
                refreshIcon();
                lastHighScoredId = highScoredIndicatorId;
            }
        }
    }

    @Override
    public void onDeactivated() {
        synchronized (lock) {
            if (source.getInner() instanceof UserIndicatorApi) {
                updateIcon();
            }
            highlighted = false;

            if (source instanceof ObservedPainter) {
                ((ObservedPainter) source).setLineWidth(leftLineWidth, rightLineWidth);
            }
            source.setHighlighted(false);
            // Sent directly with layerEnabled false, because refreshIcon would return early now
            // that the flag is cleared.
            iconListener.showLayerIcon(source.getLastYPixel(), icon, false);
        }
    }

    private void refreshIcon() {
        synchronized (lock) {
            if (!highlighted) {
                return;
            }
            iconListener.showLayerIcon(source.getLastYPixel(), icon, true);
        }
    }

    /**
     * The ARGB image leaves unpainted pixels transparent. The graphics use anti-aliased bold
     * 13-point Arial and a 2-pixel stroke, and both are returned so that measuring and drawing
     * share the same settings.
     */
    private MutablePair<BufferedImage, Graphics2D> createImageContext(int width, int height) {
        BufferedImage image = new BufferedImage(
                width,
                height,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        graphics.setRenderingHints(new RenderingHints(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        graphics.setFont(new Font("Arial", Font.BOLD, 13));
        graphics.setStroke(new BasicStroke(2));
        return new MutablePair<>(image, graphics);
    }

    private BufferedImage renderLabel(String text, Color color) {
        // ------------------------------
        // --- address image sizes
        // ------------------------------
        String label=text;
        // A throwaway 25 by 25 context exists only to measure the text with the final font, since
        // the real image size depends on that measurement.
        Graphics2D graphics = createImageContext(25, 25).second;
        FontMetrics fontMetrics = graphics.getFontMetrics();
        Rectangle2D bounds = fontMetrics.getStringBounds(label, graphics);

        int labelTextWidth = (int) Math.ceil(bounds.getWidth());
        // Height adds the font's maximum descent to the ceiling of the bounds height; each side
        // then gets 2 pixels of padding.
        int labelTextHeight = (int) Math.ceil(bounds.getHeight()) + fontMetrics.getMaxDescent();

        int height_vertical_padding = 2;
        int label_max_height = labelTextHeight + height_vertical_padding * 2;
        int width_text_padding = 3;
        int triangle_width = 6;

        int x1 = 5;
        // For text 40 pixels wide: x1 5, x2 = 5 + 40 + 6 = 51, x3 = 57, image width 58. The first
        // 5 pixels on the left stay transparent.
        int x2 = x1 + labelTextWidth + width_text_padding * 2;
        int x3 = x2 + triangle_width;
        int triangleYAdjusted=triangle_width;

        int width = x3 + 1;
        int height = label_max_height;

        // ------------------------------
        // --- render image
        // ------------------------------
        MutablePair<BufferedImage, Graphics2D> pair = createImageContext(width, height);
        BufferedImage image=pair.first;
        Graphics2D contentGfx = pair.second;

        Path2D.Double figure=new Path2D.Double();
        // The outline runs along y 1 to x2, slopes to (x3, 6), drops to the bottom, then returns
        // to the start, so the top-right corner is cut diagonally.
        figure.moveTo(x1, 1);
        figure.lineTo(x2,1);
        figure.lineTo(x3, triangleYAdjusted);
        figure.lineTo(x3,height);
        figure.lineTo(x1,height);
        figure.lineTo(x1,1);
        contentGfx.setColor(color);
        contentGfx.fill(figure);
        contentGfx.setColor(getContrastColor(color));
        // The baseline sits 2 pixels of padding plus the maximum descent above the bottom edge, so
        // descenders stay inside the filled shape.
        contentGfx.drawString(
                label,
                x1 + width_text_padding,
                height - height_vertical_padding - contentGfx.getFontMetrics().getMaxDescent());

        contentGfx.dispose();
        return image;
    }

    private Color getContrastColor(Color color) {
        // If the channel sum exceeds 382, about half of 765, the text is black; otherwise it is
        // white. Pure yellow, 255 + 255 + 0 = 510, gets black text; pure blue, 255, gets white.
        return color.getBlue() + color.getRed() + color.getGreen() > 382 ? Color.BLACK : Color.WHITE;
    }

}
