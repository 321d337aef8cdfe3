/*
 * Holds the restart alert flag, the alert lead time in seconds (default 15), a long task counter
 * value and a list of restart tasks. loadDefaultSettings sets these and is called by both
 * constructors. The copy constructor copies the scalars but keeps the source's list object.
 */
package velox.config.beans;

import java.util.ArrayList;
import java.util.List;

public class RestartSettings {

    private boolean isAlertBeforeRestart;

    private int valSpinnerAlertBeforeRestartSeconds;

    /**
     * Only stored and returned here; starts at 0.
     */
    private long newTaskId;

    private List<RestartTaskSettings> restartTaskSettingsList;

    public RestartSettings() {
        loadDefaultSettings();
    }

    /**
     * After this() builds defaults, every field is overwritten from the source. The task list is
     * shared rather than copied, so adding a task through one instance shows in the other; a null
     * source throws NullPointerException.
     */
    public RestartSettings(RestartSettings source) {
        this();
        this.isAlertBeforeRestart = source.isAlertBeforeRestart;
        this.valSpinnerAlertBeforeRestartSeconds = source.valSpinnerAlertBeforeRestartSeconds;
        this.newTaskId = source.newTaskId;
        this.restartTaskSettingsList = source.restartTaskSettingsList;
    }

    /**
     * Creates a new empty list rather than clearing the old one, so a list shared with a copy is
     * not emptied.
     */
    public RestartSettings loadDefaultSettings() {
        isAlertBeforeRestart = false;
        valSpinnerAlertBeforeRestartSeconds = 15;
        newTaskId = 0;
        restartTaskSettingsList = new ArrayList<RestartTaskSettings>();
        return this;
    }

    public boolean isAlertBeforeRestart() {
        return isAlertBeforeRestart;
    }

    public void setAlertBeforeRestart(boolean isAlert) {
        this.isAlertBeforeRestart = isAlert;
    }

    public int getValSpinnerAlertBeforeRestartSeconds() {
        return valSpinnerAlertBeforeRestartSeconds;
    }

    public void setValSpinnerAlertBeforeRestartSeconds(int valSpinnerSeconds) {
        this.valSpinnerAlertBeforeRestartSeconds = valSpinnerSeconds;
    }

    public long getNewTaskId() {
        return newTaskId;
    }

    public void setNewTaskId(long newTaskId) {
        this.newTaskId = newTaskId;
    }

    public List<RestartTaskSettings> getRestartTaskSettingsList() {
        return restartTaskSettingsList;
    }

    public void setRestartTaskSettingsList(List<RestartTaskSettings> restartTaskSettingsList) {
        this.restartTaskSettingsList = restartTaskSettingsList;
    }
}
