/*
 * Holds a host and a target instrument alias as a mutable pair of strings. The no-argument
 * constructor starts both aliases as empty strings. The copy constructor copies both values from
 * another instance.
 */
package velox.config.beans;

public class CrossInstrumentTradingPairState {

	private String hostInstrumentAlias;
	private String targetInstrumentAlias;
	
    public CrossInstrumentTradingPairState() {
        loadDefaultSettings();
    }

    /**
     * Reads other's fields directly, so a null other throws NullPointerException.
     */
    public CrossInstrumentTradingPairState(final CrossInstrumentTradingPairState other) {
    	this.hostInstrumentAlias = other.hostInstrumentAlias;
    	this.targetInstrumentAlias = other.targetInstrumentAlias;
    }
    
	public String getHostInstrumentAlias() {
		return hostInstrumentAlias;
	}

	public void setHostInstrumentAlias(final String hostInstrumentAlias) {
		this.hostInstrumentAlias = hostInstrumentAlias;
	}

	public String getTargetInstrumentAlias() {
		return targetInstrumentAlias;
	}

	public void setTargetInstrumentAlias(final String targetInstrumentAlias) {
		this.targetInstrumentAlias = targetInstrumentAlias;
	}

	private void loadDefaultSettings() {
    	this.hostInstrumentAlias = "";
    	this.targetInstrumentAlias = "";
    }

}
