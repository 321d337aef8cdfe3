package velox.bookmap;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates the HotSpot diagnostic bean proxy lazily, once, and reuses it.
 */
public class HeapDumper {

	/**
	 * volatile is required for the double-checked locking in ensureBean.
	 */
	private static volatile HotSpotDiagnosticMXBean diagnosticBean;

	public static Path dumpToDefaultFile() {
		// Local time to the second, with hyphens in place of colons. Two dumps within the same
		// second target the same path, and HotSpot refuses to dump to an existing file.
		String filename = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()) + ".hprof";
		Path filePath = Paths.get(AppPaths.getDirectory(), filename).toAbsolutePath();
		HeapDumper.dumpHeap(filePath.toString());
		return filePath;
	}

	/**
	 * This is a convenience method to dump a heap to a file specified in the
	 * {@code outputFile} parameter. It is equivalent to:
	 *
	 * <pre>
	 * dumpHeapOptions(outputFile, true);
	 * </pre>
	 * 
	 * @param outputFile
	 *            the system-dependent filename in which the heap dump is created.
	 */
	public static void dumpHeap(String outputFile) {
		dumpHeapOptions(outputFile, true);
	}

	/**
	 * Dump the heap to an output file using the HotSpot Diagnostic MXBean.
	 * 
	 * @param outputFile
	 *            the system-dependent filename in which the heap dump is created.
	 * @param filterLiveObjects
	 *            if only the currently live objects should be dumped
	 */
	public static void dumpHeapOptions(String outputFile, boolean filterLiveObjects) {
		// Checked exceptions from the bean are wrapped in RuntimeException; runtime exceptions
		// pass through unchanged.
		ensureBean();
		try {
			diagnosticBean.dumpHeap(outputFile, filterLiveObjects);
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	private static void ensureBean() {
		if (diagnosticBean == null) {
			synchronized (HeapDumper.class) {
				if (diagnosticBean == null) {
					diagnosticBean = createBean();
				}
			}
		}
	}

	/**
	 * Creates a proxy for the platform HotSpotDiagnosticMXBean.
	 * 
	 * @throws RuntimeException
	 *             in case of errors
	 */
	private static HotSpotDiagnosticMXBean createBean() {
		try {
			return ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

}
