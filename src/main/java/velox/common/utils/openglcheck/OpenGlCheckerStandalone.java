/*
 * Runs as its own process to test whether the canvas can render. It paints a 3×2 window filled
 * with one known color, reads the framebuffer back, and checks its size and centre pixel. main
 * sets up logging, system properties and native libraries, then schedules runOpenGlCheck on the
 * Swing event thread. That method builds the window, canvas and background layer, registers a
 * paint listener and requests a repaint; the listener starts a thread that performs the checks.
 * The result is reported only through the exit status: 4142 for any failure and 9982311 once both
 * checks pass.
 */
package velox.common.utils.openglcheck;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.bookmap.BookMapCanvas;
import velox.bookmap.NativeLoader;
import velox.bookmap.TableBackgroundApi;
import velox.bookmap.StructuredExceptionHookLoader;
import velox.bookmap.MsvcrtLoader;
import velox.ib.Main;
import velox.structuredexceptionhook.StructuredExceptionHook;

public class OpenGlCheckerStandalone {
    
    /**
     * Fill color of the background layer and the value the centre pixel must match; because it is
     * opaque, its getRGB carries alpha 0xFF.
     */
    private static final Color backgroundColor = new Color(150, 160, 170);
    
    public static void main(String[] args) {
        Log.setLogLevel(Log.LogLevel.NO_LOG);
        Main.setupSystemProperties();

        MsvcrtLoader.loadConfiguredLibraries();
        NativeLoader.initialize();
        if (SystemUtils.IS_OS_WINDOWS) {
            StructuredExceptionHookLoader.loadNativeLibraries();
            // On Windows only, the exception-hook libraries are loaded and the scheduled process
            // kill is armed before any rendering starts.
            StructuredExceptionHook.scheduleProcessKill(6L);
        }
        // The catch covers only the queuing of the task; exceptions thrown inside runOpenGlCheck
        // happen later on the event thread and are not seen here.
        try {
            SwingUtilities.invokeLater(OpenGlCheckerStandalone::runOpenGlCheck);
        } catch (Exception e) {
            System.err.println("Error caught when checking for OpenGL " + e.getMessage());
            System.exit(4142);
        }
    }
    
    public static void runOpenGlCheck() {
        // Precondition: this runs on the event thread, as main arranges through invokeLater.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Should be run from EDT");
        }
        JWindow window = new JWindow();
        window.setSize(3,  2);
        window.setVisible(true);
        
        BookMapCanvas canvas = new BookMapCanvas(null, null, false);
        canvas.setErrorDialogsEnabled(false);
        
        window.add(canvas);
        
        // A single-row background layer sized to the full 3×2 window, so every framebuffer pixel
        // should take backgroundColor.
        TableBackgroundApi background = canvas.getPainterApi().createTableBackgroundLayer();
        background.setBackgroundColor(backgroundColor);
        background.setRowsCount(1);
        background.setVisible(true);
        background.move(0, 0);
        background.resize(3, 2);
        
        canvas.addLayer(background, Layer1ApiUserMessageModifyIndicator.a.a.e);
        
        canvas.addPaintListener(() -> {
            // The checks and System.exit run on a new thread, so the listener returns to the event
            // thread right away.
            new Thread(() -> {
                System.out.println("Paint completed, OK");
                
                BufferedImage image = canvas.getFramebufferImage();
                int width = image.getWidth();
                int height = image.getHeight();
                System.out.println("framebuffer size " + width + " x " + height);
                // Width must be exactly 3, while height may exceed 2.
                if (image.getWidth() != 3 || image.getHeight() < 2) {
                    System.err.println("Image size doesn't match: " + width + " x " + height);
                    System.exit(4142);
                }
                
                // For a 3×2 image this samples pixel (1,1).
                int rgb = image.getRGB(width / 2, height / 2);
                if (rgb != backgroundColor.getRGB()) {
                    System.err.println("Background color check failed, expected " + backgroundColor + ", found " + new Color(rgb));
                    System.exit(4142);
                } else {
                    System.out.println("Background color check successful for color " + backgroundColor);
                }
                
                System.exit(9982311);
    
            }).start();
            if (!SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException("Callback code should be run from EDT");
            }
        });
        canvas.repaint();
    }

}
