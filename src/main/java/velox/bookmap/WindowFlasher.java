/*
 * Starts and stops flashing of a native window's caption and taskbar button through Win32
 * FlashWindowEx via JNA, and does nothing on other systems. The Window overloads look up the
 * native handle and delegate to the handle overloads. Only the first attempt, whether it reaches
 * the call or fails on a missing JNA class, is recorded as a diagnostics event.
 */
package velox.bookmap;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinUser;

import java.awt.Window;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;

public class WindowFlasher {

    /**
     * Cleared by the first report; static, so shared by every call in the JVM.
     */
    private static boolean flashReportPending = true;

    public static void startFlashingWindow(long windowHandle) {

        if (!SystemUtils.IS_OS_WINDOWS) {
            return;
        }

        try {
            HWND parentHWND = new HWND(new Pointer(windowHandle));
            WinUser.FLASHWINFO fInfo = new WinUser.FLASHWINFO();
            fInfo.hWnd = parentHWND;
            // With the timer flag, flashing continues until a FLASHW_STOP call for the same
            // window.
            int flags = WinUser.FLASHW_CAPTION | WinUser.FLASHW_TRAY | WinUser.FLASHW_TIMER;
            fInfo.dwFlags = flags;
            User32.INSTANCE.FlashWindowEx(fInfo);

            sendFlashTelemetry(true);
        } catch (NoClassDefFoundError e) {
            Log.error("NotificationHelper failed on startFlashingWindow", e);

            sendFlashTelemetry(false);
        }
    }

    public static void stopFlashingWindow(long windowHandle) {

        if (!SystemUtils.IS_OS_WINDOWS) {
            return;
        }

        try {
            HWND parentHWND = new HWND(new Pointer(windowHandle));
            WinUser.FLASHWINFO fInfo = new WinUser.FLASHWINFO();
            fInfo.hWnd = parentHWND;
            // FLASHW_STOP ends flashing and returns the window to its normal state.
            int flags = WinUser.FLASHW_STOP;
            fInfo.dwFlags = flags;
            User32.INSTANCE.FlashWindowEx(fInfo);
            sendFlashTelemetry(true);
        } catch (NoClassDefFoundError e) {
            Log.error("NotificationHelper failed on stopFlashingWindow", e);

            sendFlashTelemetry(false);
        }
    }

    // Reports only the first flashing outcome
    private static void sendFlashTelemetry(boolean flag) {
        // Later calls skip the report, so the key event holds only the first outcome.
        if (flashReportPending) {
            flashReportPending = false;
            DiagnosticsLogs.recordKeyEvent(StatisticKey.FLASHING_WINDOW, "" + flag);
        }
    }

    public static void startFlashingWindow(Window window) {
        long handle = MultiplatformLiveChart.getWindowHandle(window);
        startFlashingWindow(handle);
    }

    public static void stopFlashingWindow(Window window) {
        long handle = MultiplatformLiveChart.getWindowHandle(window);
        stopFlashingWindow(handle);
    }
}
