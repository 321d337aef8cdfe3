package org.assertj.swing.edt;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.assertj.swing.exception.EdtViolationException;
import org.fest.reflect.core.Reflection;

import velox.api.layer1.annotations.DontObfuscate;
import velox.api.layer1.common.Log;
import velox.bookmap.DialogOptions;

/***
 * Repaint manager that reports access to Swing components outside the EDT. How violations are reported depends on
 * the installed {@link Mode}.
 */
@DontObfuscate
public class BookmapFailOnThreadViolationRepaintManager extends CheckThreadViolationRepaintManager {
    /**
     * Cap on how many violations are logged in USER mode over the whole process; once used up,
     * further violations are dropped silently.
     */
    private static final int USER_MODE_MESSAGES_LIMIT = 5;

    public enum Mode {
        /**
         * Log and show a message box for every violation.
         */
        DEVELOPER, 
        /**
         * Log at most USER_MODE_MESSAGES_LIMIT violations, ignore further ones.
         */
        USER,
    }
    
    /**
     * All state is static, so it is shared by every instance and survives reinstalls.
     */
    private static RepaintManager previousRepaintManager;
    /**
     * USER applies until install sets a mode.
     */
    private static Mode mode = Mode.USER;
    /**
     * Only decremented, never reset by install or uninstall, so at most five warnings appear in
     * total.
     */
    private static AtomicInteger userModeRemainingMessages = new AtomicInteger(USER_MODE_MESSAGES_LIMIT);

    /**
     * Create a new <code>{@link BookmapFailOnThreadViolationRepaintManager}</code> and sets it as the current repaint
     * manager. If the current repaint manager is already a
     * <code>{@link BookmapFailOnThreadViolationRepaintManager}</code>, this method will return it.
     * 
     * @return a new <code>{@link BookmapFailOnThreadViolationRepaintManager}</code>, or the current
     * <code>{@link BookmapFailOnThreadViolationRepaintManager}</code> if the current repaint manager is already one of
     * those.
     */
    @Nonnull
    public static BookmapFailOnThreadViolationRepaintManager install(Mode mode) {
        RepaintManager manager = currentRepaintManager();
        // When a manager is already installed it is returned unchanged, and the mode argument is
        // ignored.
        if (manager instanceof BookmapFailOnThreadViolationRepaintManager) {
            return (BookmapFailOnThreadViolationRepaintManager) manager;
        }
        return installNew(mode);
    }

    /**
     * Replaces the current repaint manager with the previous one, and returns the restored repaint manager
     * 
     * @return the restored repaint manager
     */
    @Nonnull
    public static RepaintManager uninstall() {
        RepaintManager previousRepaintManager = BookmapFailOnThreadViolationRepaintManager.previousRepaintManager;
        setCurrentManager(previousRepaintManager);
        // Cleared so a second uninstall restores null instead of the same manager again.
        BookmapFailOnThreadViolationRepaintManager.previousRepaintManager = null;
        return previousRepaintManager;
    }

    /**
     * Reads the manager stored in the Swing app context directly. Returns null when none is
     * stored, the stored value is not a RepaintManager, or the reflective call throws.
     */
    @Nullable
    private static RepaintManager currentRepaintManager() {
        try {
            Object o =
                    Reflection
                            .method("appContextGet")
                            .withReturnType(Object.class)
                            .withParameterTypes(Object.class)
                            .in(SwingUtilities.class)
                            .invoke(RepaintManager.class);
            if (!(o instanceof RepaintManager)) {
                return null;
            }
            return (RepaintManager) o;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Nonnull
    private static BookmapFailOnThreadViolationRepaintManager installNew(Mode mode) {
        BookmapFailOnThreadViolationRepaintManager manager = new BookmapFailOnThreadViolationRepaintManager();
        // Captured before setCurrentManager so it holds the manager being replaced, which
        // uninstall restores.
        previousRepaintManager = currentRepaintManager();
        BookmapFailOnThreadViolationRepaintManager.mode = mode;
        setCurrentManager(manager);
        return manager;
    }

    /**
     * @param component the component that was painted by a thread other than the EDT.
     * @param violation The stack trace of the thread that painted the component.
     */
    void violationFound(@Nonnull JComponent component, @Nonnull StackTraceElement[] violation) {
        EdtViolationException e = new EdtViolationException("EDT violation detected");
        // Uses the offending thread's stack so the log points at the code that touched the
        // component.
        e.setStackTrace(violation);
        if (mode == Mode.DEVELOPER) {
            Log.warn("Potentially unsafe UI access detected (EDT violation)", e);
            DialogOptions.showError(e, "Potentially unsafe UI access detected (EDT violation).\n" +
                    "This can result in random crashes later, though chances are low.");
        } else if (mode == Mode.USER && userModeRemainingMessages.getAndUpdate(v -> v > 0 ? v - 1 : v) > 0) {
            Log.warn("Potentially unsafe UI access detected (EDT violation)", e);
        }
    }
}
