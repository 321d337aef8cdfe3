/*
 * Holds trading platform connections by string key; the getter returns the live HashMap, and
 * callers edit it in place.
 */
package velox.config.beans.tradingplatformconnections;

import java.util.HashMap;
import java.util.Map;

public class TradingPlatformConnectionsSettings {

	private final Map<String, TradingPlatformConnection> tradingPlatforConnections = new HashMap<>();

	public Map<String, TradingPlatformConnection> getTradingPlatformConnections() {
		return tradingPlatforConnections;
	}

}
