/*
 * Tracks selected instruments as the string forms of TreePath objects in one set. Every read and
 * write after construction locks on that set.
 */
package velox.config.beans;

import java.util.HashSet;
import java.util.Set;

import javax.swing.tree.TreePath;

public class NanoInstrumentDialogSettings {
    
    private Set<String> selectedInstruments  = new HashSet<String>();
    
    public NanoInstrumentDialogSettings() {
        loadDefaultSettings();
    }

    public NanoInstrumentDialogSettings(NanoInstrumentDialogSettings source) {
        // Runs the default constructor first, which clears the set, then adds the source's
        // entries; a null source throws NullPointerException.
        this();
        this.selectedInstruments.addAll(source.selectedInstruments);
    }
    
    public NanoInstrumentDialogSettings loadDefaultSettings() {
        selectedInstruments.clear();
        return this;
    }

    /**
     * Matching uses TreePath.toString(), so two paths with the same string form count as the same
     * instrument.
     */
    public boolean isInstrumentSelected(TreePath path) {
        synchronized (selectedInstruments) {
            return selectedInstruments.contains(path.toString());
        }
    }
    
    public void addInstrument(TreePath path) {
        synchronized (selectedInstruments) {
            selectedInstruments.add(path.toString());
        }
    }
    
    public void removeInstrument(TreePath path) {
        synchronized (selectedInstruments) {
            selectedInstruments.remove(path.toString());
        }
    }
}
