/*
 * Warns the user once per run when the G1 old generation stays above 65% of the maximum heap after
 * a collection. enableLowMemoryMonitor sets that threshold on the pool and registers a listener on
 * the platform memory bean. The listener posts a dialog to the Swing thread that lets the user
 * ignore the warning, open memory settings or write a heap dump. startLowMemoryMonitoring is the
 * entry point that tolerates a JVM without that pool.
 */
package velox.bookmap;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;
import velox.common.DialogChoice;
import velox.common.Utils;

public class LowMemoryMonitor {
	

	public static void enableLowMemoryMonitor() {
		// Only a pool named exactly "G1 Old Gen" with collection-usage threshold support
		// qualifies. Under any other collector the list is empty and the method throws.
		List<MemoryPoolMXBean> oldGens = ManagementFactory.getMemoryPoolMXBeans().stream().filter(pool -> pool.isCollectionUsageThresholdSupported()).filter(pool -> pool.getName().equals("G1 Old Gen"))
				.collect(Collectors.toList());

		if (oldGens.size() != 1){
			throw new IllegalStateException("Low memory detection is designed to only work with G1 - make sure you set it as GC\n"
					+ "Expected exactly 1 old mx bean with collection usage threshold support");
		}

		// Collection usage is measured right after a GC, so only memory still live after a
		// collection counts. Example: a 4096 MiB maximum heap gives a threshold of about 2662 MiB.
		oldGens.get(0).setCollectionUsageThreshold((long) (Runtime.getRuntime().maxMemory() * 0.65));

		NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();

		emitter.addNotificationListener(new NotificationListener() {

			// Set on the first threshold notification and never cleared, so the dialog appears at
			// most once per process.
			AtomicBoolean notified = new AtomicBoolean();

			@Override
			public void handleNotification(Notification notification, Object handback) {
				String notificationType = notification.getType();

				if (notificationType.equals(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED) && !notified.getAndSet(true)) {
					Log.warn("Heap usage threshold exceeded (low memory)");

					// The dialog is posted to the Swing thread rather than shown on the
					// notification thread.
					SwingUtilities.invokeLater(() -> {
						DialogChoice option = Utils.showOptionDialog(null, "Low memory", lowMemoryMessage,
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
								new DialogChoice[] {DialogChoice.IGNORE_WARNING, DialogChoice.CHANGE_MEMORY_SETTINGS, DialogChoice.CREATE_HEAP_DUMP}, DialogChoice.IGNORE_WARNING);

						if (option == DialogChoice.CHANGE_MEMORY_SETTINGS) {
							new MemoryAllocationDialog(null).setVisible(true);
						}

						if (option == DialogChoice.CREATE_HEAP_DUMP) {
							// Dumping runs on its own thread so the Swing thread is not blocked,
							// and the result message is posted back to it.
							Utils.newThread(() -> {
								Path path = HeapDumper.dumpToDefaultFile();

								SwingUtilities.invokeLater(() -> {
									JOptionPane.showMessageDialog(null,
											"Heap dump saved to file " + path + "\n" +
											"Please compress it and send to developers.",
											"Heap dump created",
											JOptionPane.INFORMATION_MESSAGE);
								});

							}).start();
						}
					});

				}
			}
		}, null, null);

	}

	/**
	 * Option labels come from the same DialogChoice constants as the buttons, so the numbered text
	 * matches the dialog.
	 */
	private static final String lowMemoryMessage = new StringBuilder()
			.append("Marketlens detected that under current use memory allocation is not sufficient.\n")
			.append("\n")
			.append("Here are a few potential causes:\n")
			.append("- Memory allocation settings are set too low. If your settings are below 2GiB marketlens might\n"
					+ "not be able to operate smoothly.\n")
			.append("- One of the plugins loaded stores too much data in memory. Try unloading plugins and restarting marketlens.\n")
			.append("- There is a bug in marketlens itself.\n")
			.append("\n")
			.append("This dialog provides you with the following options:\n")
			.append("\n")
			.append("1) ").append(DialogChoice.IGNORE_WARNING.label).append(". Marketlens won't warn you any more until it's restarted.\n")
			.append("You might experience performance degradation and might eventually get an out of memory error.\n")
			.append("\n")
			.append("2) ").append(DialogChoice.CHANGE_MEMORY_SETTINGS.label).append(". You can increase memory allocation.\n")
			.append("Depending on the cause it might either solve the problem or delay it.\n")
			.append("\n")
			.append("3) ").append(DialogChoice.CREATE_HEAP_DUMP.label).append(". If you believe it's caused by a bug you can create a dump file by pressing\n")
			.append("this button. After the file is created, please compress it (using zip or any other file archiver),\n")
			.append("upload it somewhere, and send it to the developers.\n")
			.append("You can contact marketlens support at ").append("support@marketlens.example").append(" if you believe marketlens itself is\n")
			.append("responsible, or the developer of a plugin you believe to cause the issue (or both, if you are not sure).\n")
			.append("However, please keep in mind that this file represents nearly complete marketlens state and contains\n")
			.append("sensitive information. Avoid sharing it with those whom you don't trust!")
		.toString();

	public static void startLowMemoryMonitoring() {
		try {
			LowMemoryMonitor.enableLowMemoryMonitor();
		} catch (IllegalStateException e) {
			Log.error("Failed to start low memory monitoring ", e);
		}
	}
}
