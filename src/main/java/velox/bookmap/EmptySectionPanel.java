package velox.bookmap;

import javax.swing.JComponent;

/**
 * Placeholder section: it is never available, so isActive() is always false.
 */
class EmptySectionPanel extends AbstractSectionPanel {

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public String getStudyName() {
		return null;
	}

	@Override
	public JComponent getComponent() {
		return null;
	}

}
