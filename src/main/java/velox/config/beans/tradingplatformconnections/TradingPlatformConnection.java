/*
 * Mutable settings bean for one connection to a trading platform: provider, login and trading
 * credentials, demo flag, IB endpoint fields, a configuration string, an account id and a GDAX
 * secret. The provider is kept as its programmatic name string, and the accessors convert it to
 * and from ProviderType. isConfigured decides per provider whether the connection is usable, and
 * only some providers need non-empty credentials for that.
 */
package velox.config.beans.tradingplatformconnections;

import velox.api.layer1.data.ProviderType;
import velox.config.beans.tradingplatformconnections.credentials.Credentials;

public class TradingPlatformConnection {

    /**
     * Null until setProviderType is called; setProviderType needs a non-null argument because it
     * calls getProgrammaticName on it.
     */
    private String providerType;
    private Credentials credentials = new Credentials();
    private boolean demo = false;
    /**
     * IB endpoint defaults; ConnectionUniqueId builds an IB connection's username key from these
     * three fields.
     */
    private String ibHost = "localhost";
    private int ibPort = 7496;
    private int ibConnectionId = 0;
    private String configuration = null;
    private Credentials gdaxSecret = new Credentials();
    private Credentials tradingCredentials = new Credentials();
    private int accountId = 0;

    public ProviderType getProviderType() {
        return ProviderType.valueOfProgrammaticName(providerType);
    }

    public void setProviderType(ProviderType providerType) {
        this.providerType = providerType.getProgrammaticName();
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public boolean isDemo() {
        return demo;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public String getIbHost() {
        return ibHost;
    }

    public void setIbHost(String ibHost) {
        this.ibHost = ibHost;
    }

    public int getIbPort() {
        return ibPort;
    }

    public void setIbPort(int ibPort) {
        this.ibPort = ibPort;
    }

    public int getIbConnectionId() {
        return ibConnectionId;
    }

    public void setIbConnectionId(int ibConnectionId) {
        this.ibConnectionId = ibConnectionId;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public Credentials getTradingCredentials() {
        return tradingCredentials;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public boolean isConfigured() {
        // A switch on a null provider type throws NullPointerException, so the provider must be
        // set before this call.
        switch(getProviderType()) {
            case CEDRO:
            case CQG:
            case DXFEED:
            case DXFEED_CME:
            case DXFEED_ICE:
            case DXFEED_INDEXES:
            case DXFEED_INDICATORS:
            case GAIN:
            case IQFEED:
            case RITHMIC:
            case S5:
            case TRANSACT:
            case XTRADER:
                return !credentials.isEmpty();
            case DELAYED_RITHMIC:
            case NINJA:
            case TPITCH:
            case IB:
            case RANDOM:
            case NANOTICK:
            case GDAX:
            case DXDEMO:
            case VE:
            case UNKNOWN:
                return true;
            // Provider types not listed above count as configured only when isExternal is true;
            // any other type throws.
            default:
                if(getProviderType().isExternal()) {
                    return true;
                }
                throw new RuntimeException("Unknown provider type");
        }
    }

    public String getGdaxSecret() {
        // The GDAX secret is held in the password slot of a separate Credentials object.
        return gdaxSecret.getPassword();
    }

    public void setGdaxProperties(String secret) {
        this.gdaxSecret.setPassword(secret);
    }

}
