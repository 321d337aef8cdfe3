/*
 * Canvas painter whose drawing, layer handling, frame capture and context tracking run in native
 * methods, while Java code handles settings, logging and Swing callbacks. Loading the class runs
 * native field setup and then applies the saved shader setting. On Windows, beginNotify and
 * endNotify bracket a native pixel-format hook and check its result.
 */
package velox.opengl.painter;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;
import velox.bookmap.BookMapCanvas;
import velox.bookmap.CanvasPainter;
import velox.bookmap.PainterApi;
import velox.bookmap.PositionedLayer;
import velox.bookmap.SettingsStore;
import velox.bookmap.StandardLayerFactory;

/**
 * CanvasPainter implementation that hands drawing, layers and context handling to native methods.
 */
public class BookMapPainterGlCore implements CanvasPainter {
    static {
        // Field setup runs before the shader setting, once per class load.
        initFieldId();
        applySavedShaderSetting();
    }

    protected long thisPtr = 0;
    BookMapCanvas host;

    public BookMapPainterGlCore(BookMapCanvas host) {
        this.host = host;
    }
    
    private native static void initFieldId();
    
    private native static void enablePixelFormatHook();
    private native static int disablePixelFormatHook();
    
    private native void paintNative(Canvas canvas, Graphics graphics);

    @Override
    public void setBackground(Color c) {
        // Passed as one packed ARGB int; a null color throws NullPointerException.
        setColors(c.getRGB());
    }

    public native void setColors(int background);
    @Override
    public native void addLayer(PositionedLayer layer, int z);
    @Override
    public native void removeAndDisposeLayer(PositionedLayer layer);
    @Override
    public void beginNotify() {
        // On other systems both notify calls return at once and install no hook.
        if (!SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        enablePixelFormatHook();
    }
    @Override
    public void endNotify() {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        
        int pixelFormatsSet = disablePixelFormatHook();
        
        // Exactly one pixel format must be set while the hook is on; any other count is only
        // logged, not thrown.
        if (pixelFormatsSet != 1) {
            Log.error("", new IllegalStateException("Failed to set pixel format on the canvas, pixel formats set = " + pixelFormatsSet));
        }
    }
    @Override
    public native void attach(Canvas b);
    public native void disposeNative(Canvas b);
    @Override
    public void disposeLayers(Canvas b) {
        disposeNative(b);
        logMemoryUsage();
    }
    @Override
    public void paintFrame(Canvas canvas, Graphics g) {
        paintNative(canvas, g);
        // Runs after every frame and every disposal, and returns at once unless logging is
        // switched on.
        logMemoryUsage();
    }
    @Override
    public native boolean isCovered();
    @Override
    public native void setRowPadding(boolean rowPadding);

    @Override
    public native BufferedImage getFramebufferImage();
    
    
    /**
     * Copies pixels into the image's own buffer; a shorter array leaves the rest transparent zero,
     * while a longer one throws IndexOutOfBoundsException.
     */
    protected BufferedImage makeBufferedImage(int width, int height, int[] pixels) {
        BufferedImage bufferedImage = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);

        System.arraycopy(pixels, 0,
                ((DataBufferInt) bufferedImage.getRaster().getDataBuffer())
                        .getData(), 0, pixels.length);

        return bufferedImage;
    }
    
    public static void applySavedShaderSetting() {
        String subpixel = SettingsStore.getSetting("subpixel_smoothing");
        // A missing setting counts as on; any stored value other than "1" means off.
        boolean shadersOn = subpixel == null || "1".equals(subpixel);

        // Always writes the setting back, so "1" is stored even when nothing was saved before.
        setShadersEnabled(shadersOn);
    }
    
    public static void setShadersEnabled(boolean enabled) {
        SettingsStore.putSetting("subpixel_smoothing", enabled ? "1" : "0");
        Log.debug(enabled ? "Enabling shaders" : "Disabling shaders");
        setEnableShadersNative(enabled);
    }

    private native static void setEnableShadersNative(boolean enabled);
    public native static boolean getEnableShaders();

    private static void logMemoryUsage() {
        if (!"1".equals(SettingsStore.getSetting("opengl_log_memory_usage"))) {
            return;
        }
        
        String memoryUsage = getMemoryUsage();
        
        if (!memoryUsage.isEmpty()) {
            Log.debug(memoryUsage);
        }
    }

    /**
     * Synchronized on the class, so concurrent callers query native memory one at a time.
     */
    private synchronized static native String getMemoryUsage();

    @Override
    public PainterApi getPainterApi() {
        return new StandardLayerFactory();
    }
    
    public void reopenBookmaps() {
        // Deferred to the Swing event thread: the host's fatal-error handling runs first, then the
        // native notice that reopening happened.
        SwingUtilities.invokeLater(() -> {
            host.handleFatalError();
            reopenedAfterContextChange();
        });
    }

    private native void reopenedAfterContextChange();

    @Override
    public native long getLastContextSwitchTime();
}
