package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import velox.config.beans.RestartSettings;
import velox.config.beans.RestartTaskSettings;

/**
 * A one-time refresh set in the schedule raises the refresh alert before it is due; cancelling
 * the alert disables the task.
 */
class RefreshScheduleUiTest {

    @Test
    void scheduledRefreshRaisesItsAlertAndCancelDisablesIt() throws Exception {
        RestartSettings settings = SettingsManager.getInstance().getGeneralSettings().getRestartSettings();
        settings.setAlertBeforeRestart(true);
        settings.setValSpinnerAlertBeforeRestartSeconds(60);
        long now = System.currentTimeMillis();
        RestartTaskSettings task = new RestartTaskSettings();
        task.setId(4242);
        task.setEnabled(true);
        // Due in 30 seconds, so the 60-second alert is already due.
        task.setTime(now + 30_000 - RestartUtils.getUtcMidnightFromMillis(now));
        settings.getRestartTaskSettingsList().add(task);
        try {
            RestartScheduler.getInstance().scheduleRestart();

            RefreshAlertDialog alert = null;
            for (int i = 0; i < 100 && alert == null; i++) {
                Thread.sleep(50);
                for (Window window : Window.getWindows()) {
                    if (window instanceof RefreshAlertDialog && window.isShowing()) {
                        alert = (RefreshAlertDialog) window;
                    }
                }
            }
            assertNotNull(alert, "refresh alert shown");
            AbstractButton cancel = button(alert, "Cancel refresh");
            SwingUtilities.invokeAndWait(cancel::doClick);

            assertFalse(task.isEnabled());
            assertFalse(alert.isShowing());
        } finally {
            settings.getRestartTaskSettingsList().remove(task);
            RestartScheduler.getInstance().reset();
        }
    }

    private static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                AbstractButton found = button((Container) component, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
