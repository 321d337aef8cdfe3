/*
 * Tracks which help callouts have been shown, by integer id, and whether help is turned off. Ids
 * go into a sorted TreeSet, so repeated ids are ignored. getCalloutsAlreadyShown returns that live
 * set, while the copy constructor builds a separate one.
 */
package velox.config.beans;

import java.util.Set;
import java.util.TreeSet;

public class HelpSettings {

    private Set<Integer> calloutsAlreadyShown;

    private boolean disabled;

    public HelpSettings() {
        this.loadDefaultSettings();
    }

    public HelpSettings(HelpSettings other) {
        this.calloutsAlreadyShown = new TreeSet<>(other.calloutsAlreadyShown);
        this.disabled = other.disabled;
    }

    public HelpSettings loadDefaultSettings() {
        this.calloutsAlreadyShown = new TreeSet<>();
        disabled = false;
        return this;
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void calloutWasShown(int id) {
        this.calloutsAlreadyShown.add(id);
    }

    public Set<Integer> getCalloutsAlreadyShown() {
        return this.calloutsAlreadyShown;
    }

}
