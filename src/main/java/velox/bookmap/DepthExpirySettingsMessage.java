package velox.bookmap;

import java.util.concurrent.TimeUnit;

import velox.api.layer1.datastructure.events.Event;

/**
 * Depth levels of an alias not updated within interval are removed (0 or less: never);
 * flushOnMarketClose removes them all when the market closes, flushNow removes them all at once.
 */
public class DepthExpirySettingsMessage extends Event {
    public final String alias;
    public final long interval;
    public final TimeUnit intervalUnit;
    public final boolean flushOnMarketClose;
    public final boolean flushNow;

    public DepthExpirySettingsMessage(String alias, long interval, TimeUnit intervalUnit, boolean flushOnMarketClose, boolean flushNow) {
        super(0L, EventType.DEPTH_EXPIRY_SETTINGS);
        this.alias = alias;
        this.interval = interval;
        this.intervalUnit = intervalUnit;
        this.flushOnMarketClose = flushOnMarketClose;
        this.flushNow = flushNow;
    }
}
