/*
 * Polls free disk space under the data path and reacts to the result. When
 * AppVersion.freeSpaceHandler is set, the amount goes only to it. Otherwise the listener is told,
 * unless VersionInfo.enabled, whether space is low or critical, and the warning dialog is shown,
 * updated or hidden. Callers drive checks through tick(), which checks once 10000 ticks or 30
 * seconds have passed since the last check, and the dialog's refresh timer also forces checks
 * through onRefresh. The dialog is built in the constructor and requires the EDT, so the monitor
 * must be constructed on the Swing event thread.
 */
package velox.bookmap;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;

public class FreeSpaceMonitor implements FreeSpaceWarningDialog.WarningListener {

    public interface LowSpaceListener {
        public void onExit();
        public void onLowSpace(boolean isCritical);
    }

    private static final int checkIntervalMs = (int) TimeUnit.SECONDS.toMillis(30);

    private FreeSpaceWarningDialog warningDialog;

    private LowSpaceListener listener;

    private volatile int checksRemaining = 10000;

    private File diskRoot;

    private int warningThresholdMb = 5000;

    private int criticalThresholdMb = 500;

    /**
     * Starting at 0 makes the first tick check at once.
     */
    private long lastCheckMillis = 0L;

    public FreeSpaceMonitor(LowSpaceListener listener) {
        warningDialog = new FreeSpaceWarningDialog(this, !VersionInfo.enabled);

        diskRoot = new File(AppPaths.getDataPath());
        this.listener = listener;

        try {
            // A missing key keeps the default, and an unparsable one is logged and also keeps it.
            String setting = SettingsStore.getSetting("free_space_threshold");
            if (setting != null) {
                warningThresholdMb = Integer.parseInt(setting);
            }
        } catch (NumberFormatException ex) {
            Log.info("Invalid value for free_space_threashold key, using default value");
        }

        try {
            String setting = SettingsStore.getSetting("free_space_criticial_threshold");
            if (setting != null) {
                criticalThresholdMb = Integer.parseInt(setting);
            }
        } catch (NumberFormatException ex) {
            Log.info("Invalid value for free_space_critical_threashold key, using default value");
        }
    }

    public void tick() {
        checksRemaining--;
        if (checksRemaining <= 0 || (System.currentTimeMillis() - lastCheckMillis) >= checkIntervalMs) {
            checkFreeSpace();
        }
    }

    private void checkFreeSpace() {
        // Converts bytes to whole megabytes by integer division; for example, 5,368,709,120 bytes
        // gives 5120 MB.
        int freeMb = (int) (diskRoot.getFreeSpace() / 1024 / 1024);

        if (AppVersion.freeSpaceHandler != null) {
            AppVersion.freeSpaceHandler.accept(freeMb);
        } else {

            // The warning test uses <= but the critical test uses <, so with the defaults 500 MB
            // is a warning without being critical, while 499 MB is critical.
            if (freeMb <= warningThresholdMb) {

                if (!VersionInfo.enabled) {
                    listener.onLowSpace(freeMb < criticalThresholdMb);
                }

                // Updating of Swing components should be performed in EDT
                if (!warningDialog.isVisible()) {
                    SwingUtilities.invokeLater(() -> {
                        updateWarning(freeMb);
                        warningDialog.setVisible(true);
                    });
                } else {
                    SwingUtilities.invokeLater(() -> updateWarning(freeMb));
                }
            } else {

                if (!VersionInfo.enabled) {
                    listener.onLowSpace(false);
                }

                if (warningDialog.isVisible()) {
                    SwingUtilities.invokeLater(() -> warningDialog.setVisible(false));
                }
            }
        }

        // Both triggers are reset after every check, including the handler path.
        checksRemaining = 10000;
        lastCheckMillis = System.currentTimeMillis();
    }

    private void updateWarning(int freeMb) {
        // The replay text is shown only when VersionInfo.enabled is false and space is critical.
        warningDialog.updateWarning(freeMb, freeMb < criticalThresholdMb, !VersionInfo.enabled && freeMb < criticalThresholdMb);
    }

    public void closeWarning() {
        SwingUtilities.invokeLater(() -> {
            warningDialog.setVisible(false);
            warningDialog.dispose();
        });
    }

    @Override
    public void onRefresh() {
        checkFreeSpace();
    }

    @Override
    public void onExit() {
        listener.onExit();
    }

}
