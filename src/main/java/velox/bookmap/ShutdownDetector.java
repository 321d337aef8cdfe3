/*
 * Detects JVM shutdown by briefly registering a dummy hook. addShutdownHook throws
 * IllegalStateException once shutdown has begun; otherwise the immediate removal leaves nothing
 * registered.
 */
package velox.bookmap;

import velox.common.Utils;

class ShutdownDetector {

	public static boolean isShuttingDown() {
		try {
			Runtime.getRuntime().addShutdownHook(shutdownHook);
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (IllegalStateException e) {
			return true;
		}
		return false;
	}

	private static final Thread shutdownHook = Utils.newThread((Runnable) null);
}
