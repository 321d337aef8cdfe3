/*
 * Process-wide handler for uncaught throwables, installed as the JVM default. Each throwable is
 * checked for an OutOfMemoryError in its cause chain. It is then ignored, logged during shutdown,
 * passed to module handlers, or shown in an error dialog whose answer decides whether the process
 * exits. Static flags carry state across calls: a sticky out-of-memory flag, a re-entry guard, a
 * user choice that hides later fatal dialogs, and a count of fatal dialogs.
 */
package velox.bookmap;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ObjectUtils;

import velox.api.layer1.common.Log;
import velox.bookmap.DialogOptions.ErrorSeverity;

public final class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final GlobalExceptionHandler inst = new GlobalExceptionHandler();
	/**
	 * Sticky: once any uncaught throwable had an OutOfMemoryError in its cause chain, the flag
	 * stays true for the process.
	 */
	private static boolean oomDetected = false;

	public static boolean isOutOfMemory() {
		return oomDetected;
	}

	public static void install() {
		Thread.setDefaultUncaughtExceptionHandler(inst);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Throwable oom = findCause(throwable, ex -> ex instanceof OutOfMemoryError);
		if (oom != null) {
			oomDetected = true;
		}

		// Because the flag is sticky, with the setting at "1" every later uncaught throwable also
		// writes a new heap dump named by the current millisecond time.
		if (oomDetected && "1".equals(SettingsStore.getSetting("heap-dump-on-oome"))) {
			HeapDumper.dumpHeap(new File("OutOfMemoryHeapDump-" + System.currentTimeMillis() + ".hprof").getAbsolutePath());
		}

		// Only this exact class with this exact message is dropped. Subclasses or other messages
		// take the normal path.
		if (throwable.getClass() == IllegalStateException.class && "Buffers have not been created".equals(throwable.getMessage())) {
			Log.error("Ignoring exception: ", throwable);
			return;
		}

		if (ShutdownDetector.isShuttingDown()) {
			try {
				Log.error("error during shutdown", throwable);
			} catch (Throwable e) {
				throwable.printStackTrace();
			}
		} else {
			handleException(throwable);
		}
	}

	private void handleException(Throwable throwable) {
		if (!delegateToModules(throwable)) {
			AppLogger.enableByteCounting();

			// Re-entry guard: a throwable arriving while another is handled is only logged. The
			// flag is cleared only when the process keeps running.
			if (inHandler.getAndSet(true)) {
				Log.error("Exception while handling another exception", throwable);
				return;
			}

			// Starts true, so any failure before the dialog answers leads to exit.
			AtomicBoolean exitHint = new AtomicBoolean(true);

			try {
				Log.error("error msg", throwable);
				if (SwingUtilities.isEventDispatchThread()) {
					displayUserMessage(throwable, exitHint);
				} else {
					// Other threads block until the dialog closes, so the exit decision is known
					// by the finally block.
					SwingUtilities.invokeAndWait(() -> displayUserMessage(throwable, exitHint));
				}
			} catch (Throwable ex) {
				Log.warn("error msg", "Problem displaying user message", ex);
			} finally {
				if (exitHint.get()) {
					exitApplication();
				} else {
					inHandler.set(false);
				}
			}
		} else {
			Log.error("Exception was handled by module manager", throwable);
		}
	}

	private boolean delegateToModules(Throwable throwable) {
		boolean handled = false;
		try {
			// Any failure inside the module lookup counts as not handled.
			handled = ClassTransformers.getInstance().handleException(throwable);
		} catch (Throwable ex) {
			Log.error("Exception while searching for exception handler: ", ex);
		}

		return handled;
	}

	private void displayUserMessage(Throwable throwable, AtomicBoolean exitHint) {
		Log.trace("Displaying error user message", new RuntimeException(throwable));
		try {
			if (throwable == null) {
				throwable = new NullPointerException("NULL arrived into exception handler");
			}

			final Throwable fThrowable = throwable;

			StringWriter stackTraceWriter = new StringWriter();
			stackTraceWriter.write("Full report content:\n\n");
			fThrowable.printStackTrace(new PrintWriter(stackTraceWriter));
			String exceptionReport = stackTraceWriter.toString();

			if (oomDetected) {
				// No choice is offered here, so exitHint stays true and the process exits
				// afterwards.
				JOptionPane.showMessageDialog(null, "A critical OutOfMemoryError has occurred. Error report will be sent on next Marketlens launch.", "Critical error", JOptionPane.ERROR_MESSAGE);
			} else {
				ErrorSeverity errorSeverity = findDialogType(throwable);
				// After the user chose to ignore further errors, fatal-severity throwables show no
				// dialog and the process keeps running.
				if (errorSeverity.isFatal() && reportingSuppressed.get()) {
					exitHint.set(false);
				} else {
					// oomCount counts fatal-severity dialogs: the first gives 1 (neither flag),
					// the second 2 (frequent), the third and later 3 or more (both).
					boolean frequentExceptions = errorSeverity.isFatal() && oomCount.incrementAndGet() > 1;
					boolean veryFrequentExceptions = errorSeverity.isFatal() && oomCount.get() > 2;

					String message = findMessage(throwable);

					ErrorDialog d = new ErrorDialog((JFrame) null, true, exceptionReport, errorSeverity, message, frequentExceptions, veryFrequentExceptions);
					d.setVisible(true);
					exitHint.set(d.exitRequested);
					if (d.reportError) {
						Runnable task = () -> CrashReporter.sendErrorReport(exceptionReport, d.getDescription(), true);
						// When exiting, the report is sent on this thread so it finishes before
						// System.exit. Otherwise a separate thread sends it.
						if (exitHint.get()) {
							task.run();
						} else {
							new Thread(task, "Error report sender").start();
						}
					}
					if (errorSeverity.isFatal()) {
						reportingSuppressed.set(d.ignoreMinorErrors);
					}
				}
			}
		} catch (Exception ex) {
			Log.error("displayUserMessage error", ex);
		} finally {
			try {
				if (exitHint.get()) {
					// Disposal runs only when exiting, and any throwable from it is swallowed so
					// the exit still happens.
					if (shutdownTarget != null) {
						Log.info("call fini()");
						shutdownTarget.disposeProvider();
					}
				}
			} catch (Throwable ex) {
			}
		}
	}

	private String findMessage(Throwable throwable) {
		DialogOptions opts = findHandlerException(throwable);
		return opts == null ? null : opts.getMessage();
	}

	private ErrorSeverity findDialogType(Throwable throwable) {
		DialogOptions opts = findHandlerException(throwable);
		ErrorSeverity severity = opts == null ? null : opts.getSeverity();
		// Falls back to DEFAULT when no DialogOptions is in the cause chain or it gives no
		// severity.
		severity = ObjectUtils.firstNonNull(severity, ErrorSeverity.DEFAULT);
		return severity;
	}

	private DialogOptions findHandlerException(Throwable throwable) {
		return (DialogOptions) findCause(throwable, ex -> ex instanceof DialogOptions);
	}

	/**
	 * Walks from the outer throwable through its causes and returns the first match, or null. The
	 * 1000-step cap bounds the walk if the causes form a loop.
	 */
	private Throwable findCause(Throwable throwable, Predicate<Throwable> predicate) {
		Throwable domainEx = null;
		int counter = 0;
		while (counter++ < 1000 && throwable != null && domainEx == null) {
			if (predicate.test(throwable)) {
				domainEx = throwable;
			}
			throwable = throwable.getCause();
		}
		return domainEx;
	}

	private void exitApplication() {
		Log.warn("Exiting application on critical error");
		System.exit(-1);
	}

	private static MainPanel shutdownTarget = null;

	public static void setShutdownTarget(MainPanel mainPanel) {
		shutdownTarget = mainPanel;
	}

	private static AtomicBoolean inHandler = new AtomicBoolean();
	private static AtomicBoolean reportingSuppressed = new AtomicBoolean();
	private static AtomicInteger oomCount = new AtomicInteger();

}
