/*
 * Index of visibility components by label that keeps their Swing controls enabled, disabled or
 * locked according to each component's state and dependencies.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velox.api.layer1.common.Log;

public class VisibilityRegistry {
	private Map<String, VisibilityComponent> byName = new HashMap<>();
	public List<VisibilityComponent> components = new ArrayList<>();

	public void addComponent(VisibilityComponent component) {
		components.add(component);
		// A repeated label is logged; both copies stay in the list, but only the later one can be
		// found by name when resolving dependencies.
		if (byName.containsKey(component.label)) {
			Log.warn("Duplicate name for visibility components: " + component.label + " while names " + byName.values()
			+ " already present. Mutually exclusive functionality might not work as expected");
		}
		byName.put(component.label, component);
		
		// Each state change through setState redraws every control's enabled state.
		component.addListener(value -> {
			refreshControls();
		});
	}
	
	public void sortComponents() {
		components.sort(Comparator.comparing(c -> c.label));
	}

	/**
	 * The first pass resets every control to its own enabled flag and clears its tooltip. The
	 * second pass then locks dependencies. Example: if Best Bid/Ask is on and depends on NBBO, an
	 * off NBBO control is disabled with the tooltip "Disable Best Bid/Ask to enable this".
	 */
	public void refreshControls() {
		for (VisibilityComponent component: components) {
			if (component.getControl() == null) {
				Log.error(component.label + " control component not provided");
				continue;
			}
			
			component.getControl().setEnabled(component.controlEnabled);
			component.getControl().setToolTipText(null);
		}
		
		for (VisibilityComponent component: components) {
			if (!component.controlEnabled || !component.state) {
				continue;
			}
			for (String dependency: component.getDependencies()) {
				VisibilityComponent dep = byName.get(dependency);
				if (dep != null && dep.controlEnabled && !dep.state && dep.getControl() != null) {
					dep.getControl().setEnabled(false);
					dep.getControl().setToolTipText("Disable " + component.label + " to enable this");
				}
			}
		}
	}

	/**
	 * Writes fields directly, so listeners are not called and controls are not refreshed. Turning
	 * off skips locked components; turning on keeps Best Bid/Ask off when an NBBO component is
	 * registered.
	 */
	public void setAllStates(boolean state) {
		for (VisibilityComponent component: components) {
			if (!state && !component.controlEnabled) {
				continue;
			}
			if (state) {
				if ("Best Bid/Ask".equals(component.label) && byName.containsKey("NBBO")) {
					component.state = false;
					continue;
				}
			}
			component.state = state;
		}
		
	}

	/**
	 * Direct assignment as well, with no listener calls.
	 */
	public void resetStates() {
		for (VisibilityComponent component: components) {
			component.state = component.defaultState;
		}
	}
}
