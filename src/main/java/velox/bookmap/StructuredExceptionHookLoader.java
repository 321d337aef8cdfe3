/*
 * On Windows only, loads native libraries once per process: first the two MSVC runtime DLLs (debug
 * or release names, chosen by whether the "debug" system property is set), then the hook DLL. The
 * hook DLL comes from a forced path property if one is given, otherwise from lib/<x64|x86>/ under
 * the base directory, with a fallback file name tried if that load fails. Separately, a static
 * executor thread drains a queue of Runnables and starts each one on its own new thread. enqueue
 * and that executor share the queue and coordinate through its monitor with wait/notify.
 */
package velox.bookmap;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;

public class StructuredExceptionHookLoader {

    /**
     * Set at the start of the first Windows call, so later calls return at once even if that first
     * call's loads failed.
     */
    private static boolean loaded = false;

    public static void loadNativeLibraries() {
        if (!loaded && SystemUtils.IS_OS_WINDOWS) {
            loaded = true;
            boolean is64Bit = Platform.is64Bit;
            String bits = is64Bit? "x64": "x86";
            boolean isDebugMode = (System.getProperty("debug") != null);
            // Every DLL path is built as base + "lib/" + bits + "/" + name, so this base directory
            // has to end with a path separator.
            String libBasePath = TimerFactory.getBaseDir(NativeLoader.class);
            try {
                if (isDebugMode) {
                    System.load(new File(libBasePath + "lib/" + bits + "/" + "msvcr120d.dll").getAbsolutePath());
                    System.load(new File(libBasePath + "lib/" + bits + "/" + "msvcp120d.dll").getAbsolutePath());
                } else {
                    System.load(new File(libBasePath + "lib/" + bits + "/" + "msvcr120.dll").getAbsolutePath());
                    System.load(new File(libBasePath + "lib/" + bits + "/" + "msvcp120.dll").getAbsolutePath());
                }
            } catch (UnsatisfiedLinkError e) {
                // A runtime load failure is only logged; the hook DLL is still attempted below.
                Log.info("Failed to load MSVCRT DLLs, might be ok if installed separately", new RuntimeException(e));
            }

            // A forced path skips the bits directory and the fallback, and its
            // UnsatisfiedLinkError is not caught here, so it propagates to the caller.
            String overrideFile = System.getProperty("velox.structuredexceptionhook.StructuredExceptionHookHelperForcedPath");
            if (overrideFile != null) {
                Log.debug("Loading StructuredExceptionHook file: " + overrideFile);
                System.load(overrideFile);
            } else {
                String fileName = "StructuredExceptionHook" + (isDebugMode? "_d": "") + ".dll";
                Log.debug("Loading StructuredExceptionHook file: " + fileName);
                try {
                    System.load(new File(libBasePath + "lib/" + bits + "/" + fileName).getAbsolutePath());
                } catch (UnsatisfiedLinkError e) {
                    Log.error("Failed to load dll, switching to fallback", e);
                    try {
                        // Example: "StructuredExceptionHook_d.dll" becomes
                        // "StructuredExceptionHook_f_d.dll" in debug mode, and
                        // "StructuredExceptionHook.dll" becomes "StructuredExceptionHook_f.dll"
                        // otherwise.
                        fileName = fileName.replace("StructuredExceptionHook", "StructuredExceptionHook_f"); // f stands for fallback
                        System.load(new File(libBasePath + "lib/" + bits + "/" + fileName).getAbsolutePath());
                    } catch (UnsatisfiedLinkError e1) {
                        // If the fallback also fails, this is only logged and the method returns
                        // normally.
                        Log.error("Fallback not loaded. XP or Wine?", e1);
                    }
                }
            }
        }
    }

    /**
     * Pending tasks; every access goes through synchronized (q), which is also the monitor the
     * executor waits on.
     */
    static private Queue<Runnable> q = new LinkedList<>();
    static {
        // Runs once, when the class is initialized. The loop holds q's lock, starts the head task
        // on a fresh thread and removes it, or waits while the queue is empty; wait releases the
        // lock so enqueue can add.
        TimerFactory.newNamedThread(() -> {
            try {
                while(true) {
                    synchronized (q) {
                        if (q.size() > 0) {
                            // peek, then remove after start, keeps the task in the queue until its
                            // thread has been started.
                            Thread thread = TimerFactory.newThread(q.peek());
                            thread.start();
                            q.remove();
                        } else {
                            q.wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the executor loop with an exception, after which queued tasks
                // are no longer started.
                throw new RuntimeException(e);
            }
        }, "StructuredExceptionHookHelper executor").start();
    }

    /**
     * Adds under the queue's lock and wakes the waiting executor; it returns without waiting for r
     * to start or finish.
     */
    static public void enqueue(Runnable r) {
        synchronized (q) {
            q.add(r);
            q.notify();
        }
    }
}
