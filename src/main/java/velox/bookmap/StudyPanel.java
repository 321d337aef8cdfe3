/*
 * Contract for each study entry in the studies dialog: availability, activation and
 * configurability flags, its name, description, editor component and menu item hook. onShown does
 * nothing unless overridden.
 */
package velox.bookmap;

import javax.swing.JComponent;

public interface StudyPanel {
	public boolean isAvailable();
	public boolean isActive();
	public boolean isConfigurable();
	public void setActive(boolean active);
	public String getStudyName();
	public JComponent getComponent();
	public String getDescription();
	public void setMenuItem(ItemPanel item);
	
	default public void onShown() {};
}
