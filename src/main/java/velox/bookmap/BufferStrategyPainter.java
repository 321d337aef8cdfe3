/*
 * Draws chart layers with Java2D. Each frame fills the background color, then paints every layer
 * in list order, into either a two-buffer BufferStrategy on the canvas or an offscreen
 * BufferedImage that is then copied to the canvas. Setting keys read once at class load can turn
 * the buffer strategy off and log that texture acceleration is off. Layers are inserted through
 * ChartDrawing by level and all share one row-padding flag. There is no GL context here: the
 * context switch time is always 0 and isCovered always false.
 */
package velox.bookmap;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import velox.api.layer1.common.Log;

/**
 * BufferStrategy based implementation of CanvasPainter
 */
public class BufferStrategyPainter implements CanvasPainter {
    /**
     * The setting value "1" turns the feature off; any other value, or no value, keeps it on.
     */
    public static final boolean bufferStrategyEnabled = !"1".equals(SettingsStore.getSetting("disable-buffer-strategy"));
    public static final boolean acceleratedTexturesEnabled = !"1".equals(SettingsStore.getSetting("disable-accelerated-textures"));

    static {
        if(!bufferStrategyEnabled) {
            Log.warn("Buffer strategy disabled via config file");
        }
        if(!acceleratedTexturesEnabled) {
            Log.warn("Textures acceleration disabled");
        }
    }

    /**
     * Held in the order ChartDrawing.insertLayerSorted gives by level; drawLayers paints in list
     * order, so later entries draw over earlier ones.
     */
    private final List<PlacedComponent> layers = new ArrayList<PlacedComponent>();

    private Color background = Color.BLACK;

    private BufferStrategy bufferStrategy = null;
    /**
     * Starts at 1 x 1 and is replaced whenever the canvas size differs; used only when there is no
     * buffer strategy.
     */
    private BufferedImage offscreenImage = new BufferedImage(1, 1,
            BufferedImage.TYPE_INT_ARGB);

    /**
     * The same instance is given to every added layer as its data provider, so setRowPadding
     * affects all layers at once.
     */
    private final ToggleFlag rowPadding = new ToggleFlag();

    private Canvas canvas;

    /**
     * Nothing needs preparing around peer creation for Java2D drawing.
     */
    @Override
    public void beginNotify() {

    }

    @Override
    public void endNotify() {

    }

    @Override
    public void attach(Canvas canvas) {
        if(bufferStrategyEnabled) {
            // BookMapCanvas calls attach after super.addNotify, so the peer that a buffer strategy
            // requires already exists.
            canvas.createBufferStrategy(2);
            bufferStrategy = canvas.getBufferStrategy();
        } else {
            bufferStrategy = null;
        }
        this.canvas = canvas;
    }

    @Override
    public void disposeLayers(Canvas canvas) {
        for (PlacedComponent layer : layers) {
            layer.getComponent().onChange();
        }
    }

    /**
     * Draws all layers and shows the resulting frame on the canvas
     */
    @Override
    public void paintFrame(Canvas canvas, Graphics g) {
        Graphics2D gr;
        if (bufferStrategy == null) {
            // Manual double buffering in offscreenImage
            if (offscreenImage.getWidth() != canvas.getWidth()
                    || offscreenImage.getHeight() != canvas.getHeight()) {
                offscreenImage = new BufferedImage(canvas.getWidth(), canvas.getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
            }
            gr = (Graphics2D) offscreenImage.getGraphics();
        } else {
            gr = (Graphics2D) bufferStrategy.getDrawGraphics();
        }

        drawLayers(gr, canvas.getSize());

        // The draw graphics is disposed before show or the copy, as a BufferStrategy expects.
        gr.dispose();
        if (bufferStrategy == null) {
            // The finished frame is copied in one drawImage, so a half-drawn frame is never shown.
            Graphics gg = canvas.getGraphics();
            gg.drawImage(offscreenImage, 0, 0, null);
            gg.dispose();
        } else {
            bufferStrategy.show();
        }
    }

    @Override
    public void setBackground(Color bg) {
        background = bg;
    }

    /**
     * Paint components directly. This method is called for each frame
     *
     * @param g Graphics2D context to paint with
     */
    private void drawLayers(Graphics2D g, Dimension size) {
        g.setColor(background);
        g.fillRect(0, 0, size.width, size.height);

        for (PlacedComponent l : layers) {
            l.getComponent().paint(size, g);
        }
    }

    /**
     * Add layer to the stack of layers
     *
     * @param layer Layer
     * @param level Level of the layer (z-order)
     */
    @Override
    public void addLayer(PositionedLayer layer, int level) {
        // Only BaseLayer instances are accepted; any other PositionedLayer fails the cast with
        // ClassCastException.
        BaseLayer baseLayer = (BaseLayer) layer;
        assert baseLayer != null;
        baseLayer.setDataProvider(rowPadding);
        ChartDrawing.insertLayerSorted(new PlacedComponent(baseLayer, level), layers);
    }

    @Override
    public void removeAndDisposeLayer(PositionedLayer layer) {
        BaseLayer baseLayer = (BaseLayer) layer;
        assert baseLayer != null;
        ChartDrawing.removeSwingLayer(baseLayer, layers);
    }

    @Override
    public boolean isCovered() {
        return false;
    }

    @Override
    public void setRowPadding(boolean padRows) {
        this.rowPadding.setEnabled(padRows);
    }

    @Override
    public BufferedImage getFramebufferImage() {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        drawLayers(g2, new Dimension(w, h));
        g2.dispose();
        return image;
    }

    @Override
    public PainterApi getPainterApi() {
        // A new factory is returned on each call.
        return new AltLayerFactory();
    }

    @Override
    public long getLastContextSwitchTime() {
        // With 0, BookMapCanvas sleeps zero even with a scale, and the monitor never sees a
        // lagging switch or any lag total.
        return 0;
    }
}
