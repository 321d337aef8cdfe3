/*
 * Holds two dialog options that default to false and may be copied from another instance. The
 * getters turn a null value into false, so callers never see null.
 */
package velox.config.beans;

public class LoadOrdersOptionsDialogSettings {
    
    private Boolean allowTrading;
    
    private Boolean clearOrders;

    public LoadOrdersOptionsDialogSettings() {
        setDefaults();
    }
    
    /**
     * A null source gives defaults; otherwise both values are copied as they are, including nulls.
     */
    public LoadOrdersOptionsDialogSettings(LoadOrdersOptionsDialogSettings source) {
        if (source == null) {
            setDefaults();
        } else {
            this.allowTrading = source.allowTrading;
            this.clearOrders = source.clearOrders;
        }
    }
    
    public void setDefaults() {
        this.clearOrders = false;
        this.allowTrading = false;
    }

    /**
     * The setter accepts null, and this maps it to false.
     */
    public Boolean isAllowTrading() {
        return allowTrading == null ? false : allowTrading;
    }

    public void setAllowTrading(Boolean allowTrading) {
        this.allowTrading = allowTrading;
    }

    public Boolean isClearOrders() {
        return clearOrders == null ? false : clearOrders;
    }

    public void setClearOrders(Boolean clearOrders) {
        this.clearOrders = clearOrders;
    }
}
