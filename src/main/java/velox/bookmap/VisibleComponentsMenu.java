/*
 * Menu with one checkbox item per registry component, in registry order.
 */
package velox.bookmap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

public class VisibleComponentsMenu extends JMenu {
	
	public VisibleComponentsMenu(String label,
			VisibilityListener listener,
			VisibleComponentsSettings settings,
			VisibilityRegistry registry) {
		super(label);
		
		for (VisibilityComponent component: registry.components) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(
					component.label);
			item.setSelected(component.state);
			// setState first runs the component's listeners and the registry refresh; the shared
			// settings object is then handed to the apply listener.
			item.addActionListener(e -> {
				component.setState(item.isSelected());
				listener.bookmapVisibleComponentsChanged(settings);
			});
			component.setControl(item);
			add(item);
		}
		
		// Runs only after every control is attached, so the dependency locks see all of them.
		registry.refreshControls();
	}

}
