/*
 * Hosts chart drawing on an AWT canvas and hands each frame to a CanvasPainter picked at
 * construction: the native GL painter, or BufferStrategyPainter when GPU acceleration is off in
 * settings. paint runs queued paint tasks, then has lifecycle listeners prepare the frame, and a
 * second step waits on a shared semaphore before the painter draws. Both steps run inline on the
 * first paint and on a two-thread executor after that. addNotify and removeNotify move the state
 * from CREATED to ATTACHED to DEAD. A GPU support or lag exception while drawing can move it to
 * ERROR, switch acceleration off and call the fatal-error handler, and per-frame context switch
 * times feed a ContextSwitchMonitor that raises those lag exceptions.
 */
package velox.bookmap;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;

import velox.api.layer1.common.Log;
import velox.common.Utils;
import velox.opengl.painter.BookMapPainterGlCore;
import velox.opengl.painter.exception.OpenGlLagException;
import velox.opengl.painter.exception.OpenGlSupportException;

/**
 * AWT canvas that draws chart layers through a CanvasPainter, either OpenGL or BufferStrategyPainter.
 * State goes CREATED -> ATTACHED in addNotify -> DEAD in removeNotify, with ERROR after a GPU
 * failure.
 */
public class BookMapCanvas extends Canvas implements ChartsHub.RepaintListener{
    /**
     * Called after each frame that paintFrame finishes without an exception while the canvas is
     * ATTACHED.
     */
    public interface PaintListener {
        void onPaintDone();
    }

    /**
     * initialize runs once from addNotify after the painter is attached, destroy runs on every
     * removeNotify call, and updateFrame runs for each new frame before it is drawn.
     */
    public interface LifecycleListener {
        void initialize();
        void destroy();
        /**
         * The canvas releases frameSemaphore itself once all listeners return or one throws, so
         * the draw step is not left waiting.
         */
        void updateFrame(Semaphore frameSemaphore) throws InterruptedException;
    }

    /**
     * When above 1, each frame sleeps (scale - 1) times the measured switch time and records the
     * scaled value; for example, 20 ms with scale 3 sleeps 40 ms and records 60 ms.
     */
    private static final long contextSwitchScale = AppVersion.contextSwitchTimeMultiplier;

    /**
     * Used only when synchronousPaint is false; two threads let a frame's preparation and its draw
     * step run at the same time. It is shut down in removeNotify.
     */
    private ExecutorService paintExecutor = Executors.newFixedThreadPool(2);

    private BookmapApi owner;

    private List<LifecycleListener> lifecycleListeners = new ArrayList<>();
    private List<PaintListener> paintListeners = new ArrayList<>();

    private CanvasState state = CanvasState.CREATED;
    /**
     * Becomes true after the first successful paintFrame; until then getFramebufferImage returns a
     * blank image instead of asking the painter.
     */
    private boolean painted = false;
    private CanvasPainter painter;
    /**
     * removeNotify disposes layers and sets DEAD while holding this lock, and getLock exposes it
     * so other code can synchronize with that disposal.
     */
    private Object lock = new Object();

    private ChartsHub registry;

    private final List<CanvasChart> pendingItems = new ArrayList<>();

    /**
     * Set by repaint and cleared only after a frame is drawn successfully, so it stays true across
     * skipped or failed frames.
     */
    boolean repaintRequested = false;

    /**
     * LinkedHashMap keeps first-insertion order, so tasks run in the order their ids were added,
     * and putting an existing id replaces the task in place.
     */
    private final Map<String, Runnable> paintTasks = new LinkedHashMap<>();

    private boolean errorDialogsEnabled = true;

    public static enum CanvasState {CREATED, ATTACHED, DEAD, ERROR}

    /**
     * Ticked once per draw attempt on an attached canvas; each completed measurement is logged at
     * debug level.
     */
    private FpsMeter fpsMeter = new FpsMeter(10000, new FpsMeter.MeasurementListener() {
        @Override
        public void onMeasurementComplete(int fps) {
            Log.debug("FPS:" + fps);
        }
    });

    /**
     * recordSwitch runs inside the draw step just before lagDetected is read, so lag found by the
     * monitor becomes an OpenGlLagException in that same frame.
     */
    private ContextSwitchMonitor contextSwitchMonitor = new ContextSwitchMonitor(new ContextSwitchMonitor.LagListener() {
        @Override
        public void onLagDetected(int lagCount, long totalLagNanos) {
            Log.warn("Context switch lag detected " + lagCount + " " + totalLagNanos);
            lagDetected = true;
        }
    });

    private boolean lagDetected = false;

    public BookMapCanvas(ChartsHub registry, BookmapApi owner) {
        // Uses the settings value, so once acceleration has been turned off, canvases built
        // afterwards get BufferStrategyPainter.
        this(registry, owner, isGpuAccelerationDisabled());
    }

    public BookMapCanvas(ChartsHub registry, BookmapApi owner, boolean bufferStrategy) {
        super();
        this.registry = registry;
        this.owner = owner;

        if (!bufferStrategy) {
            this.painter = new BookMapPainterGlCore(this);
        } else {
            this.painter = new BufferStrategyPainter();
        }
    }

    public void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void addPaintListener(PaintListener listener) {
        paintListeners.add(listener);
    }

    public void setPainterBackground(Color color) {
        painter.setBackground(color);
    }

    public CanvasState getState() {
        return state;
    }

    public void setErrorDialogsEnabled(boolean errorDialogsEnabled) {
        this.errorDialogsEnabled = errorDialogsEnabled;
    }

    /**
     * painting blocks re-entry into paint; it is cleared in the draw step's finally, or directly
     * when the draw is skipped, so repaint calls arriving while an executor frame is drawn are
     * dropped.
     */
    volatile boolean painting = false;
    /**
     * True while listeners are preparing a frame, reset in that step's finally.
     */
    volatile boolean paintInProgress = false;
    /**
     * Made with zero permits for each prepared frame, so the draw step cannot acquire until
     * preparation releases it.
     */
    volatile Semaphore frameSemaphore;
    boolean synchronousPaint = true;

    @Override
    public void paint(Graphics g) {
        Utils.checkEdt();
        // When re-entered or headless, queued paint tasks are left in the map and run on a later
        // paint.
        if(painting || FeatureFlags.headless) {
            return;
        }

        painting = true;

        // Tasks run on the EDT before frame preparation and are then cleared, so each registered
        // task runs at most once.
        paintTasks.values().forEach(Runnable::run);
        paintTasks.clear();

        boolean skip = false;
        // Preparation only starts when none is running; if one is still running in synchronous
        // mode, the frame is skipped rather than blocking the EDT on it.
        if(!paintInProgress) {
            paintInProgress = true;
            frameSemaphore = new Semaphore(0);
            Runnable paintOnCanvas = () -> {
                try {
                    for (LifecycleListener listener : lifecycleListeners) {
                        listener.updateFrame(frameSemaphore);
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } finally {
                    // Releasing in finally lets the draw step proceed even when a listener throws
                    // or is interrupted.
                    frameSemaphore.release();
                    paintInProgress = false;
                }
            };
            // Inline, preparation finishes and releases its permit before drawFrame tries to
            // acquire it, so the EDT never waits on itself.
            if (synchronousPaint) {
                paintOnCanvas.run();
            } else {
                paintExecutor.execute(paintOnCanvas);
            }
        } else {
            if(synchronousPaint) {
                skip = true;
            }
        }

        if(!skip) {
            Runnable drawFrame = () -> {
                try {
                    try {
                        frameSemaphore.acquire(1);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    // The state check inside means nothing is drawn after removeNotify or after an
                    // error.
                    Utils.runNowOrWait(() -> {
                        if (state == CanvasState.ATTACHED) {
                            try {
                                painter.paintFrame(this, g);

                                PerformanceTimer.stop(PerformanceTimer.timer, "tab switch");

                                painted = true;
                                repaintRequested = false;
                                for (PaintListener paintListener : paintListeners) {
                                    paintListener.onPaintDone();
                                }

                                // Milliseconds, as ContextSwitchMonitor.recordSwitch expects;
                                // BufferStrategyPainter always returns 0.
                                long switchTime = painter.getLastContextSwitchTime();

                                if(contextSwitchScale > 1) {
                                    try {
                                        Thread.sleep(switchTime * (contextSwitchScale - 1));
                                    } catch (InterruptedException e) {
                                        Thread t = Thread.currentThread();
                                        t.interrupt();
                                    }
                                    switchTime *= contextSwitchScale;
                                }

                                if(AppVersion.logContextSwitchTime) {
                                    Log.info("Context switch time: " + switchTime + "ms, painter " + this);
                                }
                                contextSwitchMonitor.recordSwitch(switchTime);

                                // The flag is read and cleared before the check, so one detection
                                // raises at most one exception and is dropped when lag detection
                                // is off.
                                boolean lagPending = lagDetected;
                                lagDetected = false;
                                if(lagPending && isGpuLagDetectionOn()) {
                                    throw new OpenGlLagException("Rendering frame took too long");
                                }
                            } catch (OpenGlSupportException | OpenGlLagException e) {
                                // With a lag handler set, a lag only runs that handler and the
                                // canvas stays ATTACHED. Any other case sets ERROR, and only when
                                // acceleration was still on does it turn it off, show the dialog
                                // if enabled and call handleFatalError.
                                boolean isLag = e instanceof OpenGlLagException;
                                if(isLag && AppVersion.gpuLagHandler != null) {
                                    AppVersion.gpuLagHandler.run();
                                } else {
                                    state = CanvasState.ERROR;
                                    if (!isGpuAccelerationDisabled()) {
                                        setGpuAccelerationDisabled(true);
                                        if (errorDialogsEnabled) {
                                            String errorMessage;
                                            if (isLag) {
                                                errorMessage = "Rendering performance issues detected. GPU acceleration will be disabled.\nYou can prevent Chartview from disabling GPU acceleration automatically by unchecking\n\"Settings\"->\"Monitor GPU performance\"";
                                            } else {
                                                errorMessage = "Chartview failed to enable GPU acceleration. GPU acceleration will be disabled.\n\n" + e.getMessage();
                                            }

                                            JOptionPane.showMessageDialog(this,
                                                    errorMessage,
                                                    "GPU acceleration issue",
                                                    JOptionPane.WARNING_MESSAGE);
                                        }
                                        handleFatalError();
                                    }
                                }
                            }
                            // Ticks for failed attempts too, since it sits after the catch.
                            fpsMeter.tick();
                        }
                    });
                } finally {
                    // Puts the acquired permit back so a later draw step that reads the same
                    // semaphore is not blocked.
                    frameSemaphore.release();
                    painting = false;
                }
            };

            if(synchronousPaint) {
                drawFrame.run();
            } else {
                paintExecutor.execute(drawFrame);
            }

            // After the first frame that is not skipped, paints use the executor until
            // setSynchronousPaint(true) is called again.
            synchronousPaint = false;
        } else {
            // No draw step will run to clear the guard, so it is cleared here.
            painting = false;
        }
    }

    /**
     * Must be called on the EDT; true takes effect for the next drawn frame only, since paint sets
     * it back to false.
     */
    public void setSynchronousPaint(boolean synchronousPaint) {
        Utils.checkEdt();
        this.synchronousPaint = synchronousPaint;
    }

    @Override
    public void update(Graphics g) {
        paint(g);
    }

    @Override
    public void addNotify() {
        // beginNotify and endNotify bracket super.addNotify under the tree lock only when the
        // native peer is about to be created, so the painter sees peer creation exactly once per
        // pair.
        synchronized (getTreeLock()) {
            boolean notYetDisplayable = !isDisplayable();

            if(notYetDisplayable) {
                painter.beginNotify();
            }

            super.addNotify();

            if(notYetDisplayable) {
                painter.endNotify();
            }
        }

        // Only a CREATED canvas can be attached; a removed canvas is DEAD and throws here, so it
        // cannot be added again. The painter is attached before listeners initialize and before
        // the first repaint.
        if (state == CanvasState.CREATED) {
            painter.attach(this);
            state = CanvasState.ATTACHED;

            for (LifecycleListener lifecycleListener : lifecycleListeners) {
                lifecycleListener.initialize();
            }
            if (registry != null) {
                registry.addRepaintListener(this);
            }
            repaint();
        } else {
            throw new IllegalStateException("It's only OK to attach this component when it's " +
                    "CREATED, but now it's " + state);
        }
    }

    @Override
    public void repaint() {
        // The flag is set before scheduling so isRepaintRequested is true at once.
        repaintRequested = true;
        super.repaint();
    }

    public boolean isRepaintRequested() {
        return repaintRequested;
    }

    /**
     * Must be called on the EDT; a null task removes the id, and any other task runs once at the
     * start of the next paint that gets past the re-entry guard.
     */
    public void setPaintTask(String id, Runnable task) {
        Utils.checkEdt();
        if(task == null) {
            paintTasks.remove(id);
        } else {
            paintTasks.put(id, task);
        }
    }

    @Override
    public void removeNotify() {
        // Unregistering and destroying listeners happen on every call, even when the state is
        // already DEAD or the call then throws.
        if (registry != null) {
            registry.removeRepaintListener(this);
        }

        for(LifecycleListener listener: lifecycleListeners) {
            listener.destroy();
        }

        if (state == CanvasState.ATTACHED) {
            // From ERROR the state goes to DEAD without disposing layers, and from CREATED the
            // call throws.
            synchronized (getLock()) {
                painter.disposeLayers(this);
                state = CanvasState.DEAD;
            }
        } else if (state == CanvasState.DEAD) {
            // Swallow this call. It's a no-op now.
        } else if (state == CanvasState.ERROR) {
            Log.error("Disposing BookMapPainter in ERROR state - this might lead to resource leak");
            state = CanvasState.DEAD;
        } else {
            throw new IllegalStateException("It's only OK to remove this component when it's " +
                    "ATTACHED (or ERROR, but that's bad), but now it's " + state);
        }

        super.removeNotify();
        // After shutdown the executor accepts no new frames; tasks already queued still run.
        paintExecutor.shutdown();
    }

    public void addLayer(PositionedLayer layer, int level) {
        painter.addLayer(layer, level);
    }

    public void removeLayer(PositionedLayer layer) {
        painter.removeAndDisposeLayer(layer);
    }

    @Override
    public boolean isFinished() {
        // Answered by the painter; BufferStrategyPainter always returns false.
        return painter.isCovered();
    }

    public void setRowPadding(boolean padRows) {
        painter.setRowPadding(padRows);
    }

    /**
     * Before the first successful frame, returns a blank transparent image of the canvas size (at
     * least 1 x 1, as a canvas not yet laid out has no size) instead of reading the painter.
     */
    public BufferedImage getFramebufferImage() {
        return painted ? painter.getFramebufferImage() :
                new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()), BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Returns true if the component has been painted at least once
     */
    public boolean isPainted() {
        return painted;
    }


    public PainterApi getPainterApi() {
        return painter.getPainterApi();
    }

    public static void setGpuAccelerationDisabled(boolean disabled) {
        // Stores the inverse flag in general settings; the error path in paint calls this with
        // true.
        SettingsManager.getInstance().getGeneralSettings().setGpuAccelerationOn(!disabled);
    }

    public static boolean isGpuAccelerationDisabled() {
        return !SettingsManager.getInstance().getGeneralSettings().isGpuAccelerationOn();
    }

    public static void setGpuLagDetectionOn(boolean enabled) {
        SettingsManager.getInstance().getGeneralSettings().setGpuLagDetectionOn(enabled);
    }

    public static boolean isGpuLagDetectionOn() {
        return SettingsManager.getInstance().getGeneralSettings().isGpuLagDetectionOn();
    }

    public List<CanvasChart> getPendingItems() {
        return pendingItems;
    }

    public Object getLock() {
        return lock;
    }

    public void handleFatalError() {
        // Without a configured handler, the owner's current instrument reloads its charts.
        if(AppVersion.fatalErrorHandler == null) {
            owner.getCurrentInstrument().reloadCharts();
        } else {
            AppVersion.fatalErrorHandler.run();
        }
    }
}
