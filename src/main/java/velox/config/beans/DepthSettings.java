/*
 * Holds whether depth is enabled and a depth count, defaulting to disabled and 10. The constructor
 * and loadDefaultSettings apply the same two constants. The copy constructor copies both values.
 */
package velox.config.beans;

public class DepthSettings {
	private static final boolean DEFAULT_IS_ENABLED = false;
	private static final int DEFAULT_DEPTH = 10;
	
	private boolean isEnabled;
	private int depth;

    public DepthSettings() {
        isEnabled = DEFAULT_IS_ENABLED;
        depth = DEFAULT_DEPTH;
    }

    public DepthSettings(final DepthSettings other) {
        this.isEnabled = other.isEnabled;
        this.depth = other.depth;
    }
    
    public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public int getDepth() {
		return depth;
	}

	/**
	 * No range check is made, so zero or negative depths are stored as given.
	 */
	public void setDepth(int depth) {
		this.depth = depth;
	}

	public void loadDefaultSettings() {
        isEnabled = DEFAULT_IS_ENABLED;
        depth = DEFAULT_DEPTH;
	}
    
    @Override
    public String toString() {
        return "DepthSettings [isEnabled=" + isEnabled + ", depth=" + depth + "]";
    }

}
