/*
 * Identifies a trading platform connection by provider, a provider-specific username key and the
 * demo flag, for use as an equality and hash key and for matching against
 * TradingPlatformConnection objects. The provider is held as its programmatic name string and
 * turned back into a ProviderType on read. The public constructor and matches both derive the
 * username through extractUsername, so the two agree on the key format.
 */
package velox.config.beans.tradingplatformconnections;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.data.ProviderType;

public class ConnectionUniqueId {

	private final String providerType;
	private final String username;
	private final boolean isDemo;

	@SuppressWarnings("unused")
	private ConnectionUniqueId() {
		this(null, null, false);
	}

	private ConnectionUniqueId(ProviderType providerType, String username, boolean isDemo) {
		super();
		this.providerType = providerType == null ? null : providerType.getProgrammaticName();
		this.username = username;
		this.isDemo = isDemo;
	}

	public ConnectionUniqueId(TradingPlatformConnection tradingPlatformConnection) {
		this(tradingPlatformConnection.getProviderType(), extractUsername(tradingPlatformConnection), tradingPlatformConnection.isDemo());
	}

	public ProviderType getProviderType() {
		return providerType == null ? null : ProviderType.valueOfProgrammaticName(providerType);
	}

	public String getUsername() {
		return username;
	}

	public boolean isDemo() {
		return isDemo;
	}

	public boolean matches(TradingPlatformConnection tradingPlatformConnection) {
		if (!tradingPlatformConnection.getProviderType().equals(getProviderType())) {
			return false;
		}
		String username = extractUsername(tradingPlatformConnection);
		// A stored username of "$MATCH_ANY$" accepts any connection username; StringUtils.equals
		// treats two nulls as equal.
		if (!(StringUtils.equals(username, this.username) || "$MATCH_ANY$".equals(this.username))) {
			return false;
		}
		if (tradingPlatformConnection.isDemo() != this.isDemo) {
			return false;
		}
		return true;
	}

	private static String extractUsername(TradingPlatformConnection tradingPlatformConnection) {
		if (tradingPlatformConnection.getProviderType() == ProviderType.IB) {
			// IB connections are keyed by endpoint rather than credentials; with the
			// TradingPlatformConnection defaults this gives "localhost:7496/0".
			return tradingPlatformConnection.getIbHost() + ":" + tradingPlatformConnection.getIbPort() + "/" + tradingPlatformConnection.getIbConnectionId();
		}
		else if (tradingPlatformConnection.getProviderType() == ProviderType.CEDRO) {
			// CEDRO joins both usernames with a comma, so "a" and "b" give "a,b".
			return tradingPlatformConnection.getCredentials().getUsername() + "," + tradingPlatformConnection.getTradingCredentials().getUsername();
		}
		else {
			return tradingPlatformConnection.getCredentials().getUsername();
		}
	}

	@Override
	public int hashCode() {
		// hashCode and equals use the same three fields, so equal ids hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + (isDemo ? 1231 : 1237);
		result = prime * result + ((providerType == null) ? 0 : providerType.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConnectionUniqueId other = (ConnectionUniqueId) obj;
		if (isDemo != other.isDemo)
			return false;
		if (!StringUtils.equals(providerType, other.providerType))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}

}
