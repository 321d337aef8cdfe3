package velox.bookmap;

@FunctionalInterface
public interface VisibilityListener {
	/**
	 * Receives the settings object that the menu's toggles write into, after one toggle has been
	 * applied to it.
	 */
	void bookmapVisibleComponentsChanged(VisibleComponentsSettings newSettings);
}
