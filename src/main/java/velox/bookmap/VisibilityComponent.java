/*
 * Toggle with a label, default and current state, optional dependencies and a Swing control; each
 * state change calls every listener.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class VisibilityComponent {
	public final String label;
	public final boolean defaultState;
	public boolean state;
	public final boolean controlEnabled;
	
	private final List<ToggleListener> listeners = new ArrayList<>();
	/**
	 * Holds the labels of other components; the registry turns off their controls while this
	 * component is on.
	 */
	private String[] dependencies = new String[0];
	private JComponent control;
	
	public VisibilityComponent(String label, boolean defaultState, boolean state, boolean controlEnabled, ToggleListener listener) {
		super();
		this.label = label;
		this.defaultState = defaultState;
		this.state = state;
		this.controlEnabled = controlEnabled;
		addListener(listener);
	}
	
	public void addListener(ToggleListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Replaces any earlier list and returns this, so it can be chained onto the constructor.
	 */
	public VisibilityComponent setDependencies(String ... dependencies) {
		this.dependencies = dependencies;
		return this;
	}
	
	public String[] getDependencies() {
		return dependencies;
	}
	
	/**
	 * The state is set before the listeners run, so they read the new value; listeners run in the
	 * order they were added, under the list lock.
	 */
	public void setState(boolean state) {
		this.state = state;
		synchronized (listeners) {
			for (ToggleListener listener: listeners) {
				listener.onChanged(state);
			}
		}
	}
	
	public void setControl(JComponent control) {
		this.control = control;
	}
	
	public JComponent getControl() {
		return control;
	}
	
	@FunctionalInterface
	public interface ToggleListener {
		void onChanged(boolean state);
	}
}
