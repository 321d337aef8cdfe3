package velox.bookmap;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.common.MutablePair;

/**
 * Live-chain layer that keeps how much historical data each instrument may still load: the depth
 * chosen when subscribing (looked up in the saved settings) counts against the license limit, and
 * every later HistoricalDataAddMessage takes its width from what is left.
 */
public class HistoricalDataDepthHolder extends Layer1ApiRelay {

    /**
     * How much history a subscription starts with, saved per symbol, exchange and type.
     */
    public static class HistoricalDepthSetting {

        public enum HistoryInterval {
            NONE(0),
            FROM_TRADING_START(0),
            FROM_LOCAL_TIME(0),
            INTERVAL_1H(TimeUnit.HOURS.toNanos(1)),
            INTERVAL_2H(TimeUnit.HOURS.toNanos(2)),
            INTERVAL_4H(TimeUnit.HOURS.toNanos(4)),
            INTERVAL_8H(TimeUnit.HOURS.toNanos(8)),
            INTERVAL_24H(TimeUnit.HOURS.toNanos(24));

            /**
             * Nanoseconds; 0 for the intervals that are not a fixed length.
             */
            public final long duration;

            HistoryInterval(long duration) {
                this.duration = duration;
            }
        }

        public final String symbol;
        public final String exchange;
        public final String providerWithType;
        public final HistoryInterval calculationMode;
        /**
         * Minutes after local midnight for FROM_LOCAL_TIME; -1 while not chosen.
         */
        public int customTimeMinutes;
        /**
         * A length given directly in milliseconds, used when calculationMode is null.
         */
        public final long customDurationMs;

        @SuppressWarnings("unused")
        private HistoricalDepthSetting() {
            this(null, null, null, null, 0);
        }

        public HistoricalDepthSetting(String symbol, String exchange, String providerWithType,
                HistoryInterval calculationMode, int customTimeMinutes) {
            this(symbol, exchange, providerWithType, calculationMode, customTimeMinutes, 0);
        }

        public HistoricalDepthSetting(String symbol, String exchange, String providerWithType,
                HistoryInterval calculationMode, int customTimeMinutes, long customDurationMs) {
            this.symbol = symbol;
            this.exchange = exchange;
            this.providerWithType = providerWithType;
            this.calculationMode = calculationMode;
            this.customTimeMinutes = customTimeMinutes;
            this.customDurationMs = customDurationMs;
        }

        /**
         * The history length in nanoseconds at the given local time of day (nanoseconds since
         * local midnight). FROM_TRADING_START is measured by the platform, so it gives 0 here.
         */
        public long getDuration(long nanosSinceMidnight) {
            if (calculationMode == null) {
                return TimeUnit.MILLISECONDS.toNanos(customDurationMs);
            }
            if (calculationMode == HistoryInterval.FROM_LOCAL_TIME) {
                if (customTimeMinutes < 0) {
                    return 0;
                }
                long since = nanosSinceMidnight - TimeUnit.MINUTES.toNanos(customTimeMinutes);
                // A time later than now means that time yesterday.
                return since >= 0 ? since : since + TimeUnit.DAYS.toNanos(1);
            }
            return calculationMode.duration;
        }

        boolean matches(String symbol, String exchange, String type) {
            return StringUtils.equals(this.symbol, symbol) && StringUtils.equals(this.exchange, exchange)
                    && StringUtils.equals(this.providerWithType, type);
        }

        @Override
        public String toString() {
            if (calculationMode == null) {
                return TimeUnit.MILLISECONDS.toMinutes(customDurationMs) + "m";
            }
            switch (calculationMode) {
            case NONE:
                return "None";
            case FROM_TRADING_START:
                return "From trading start";
            case FROM_LOCAL_TIME:
                return customTimeMinutes < 0 ? "From time..."
                        : String.format("From %02d:%02d", customTimeMinutes / 60, customTimeMinutes % 60);
            default:
                return TimeUnit.NANOSECONDS.toHours(calculationMode.duration) + "h";
            }
        }
    }

    /**
     * Saved history choices. The newest entry for an instrument replaces older ones and goes to
     * the end, so the last entry of a type is the one chosen most recently.
     */
    public static class HistoricalDepthSettings {
        private ArrayList<HistoricalDepthSetting> entries = new ArrayList<>();

        public HistoricalDepthSetting findEntry(String symbol, String exchange, String type) {
            synchronized (entries) {
                return entries.stream().filter(e -> e.matches(symbol, exchange, type)).findFirst().orElse(null);
            }
        }

        public HistoricalDepthSetting getLastEntry(String type) {
            synchronized (entries) {
                for (int i = entries.size() - 1; i >= 0; i--) {
                    if (StringUtils.equals(entries.get(i).providerWithType, type)) {
                        return entries.get(i);
                    }
                }
                return null;
            }
        }

        public void setEntry(HistoricalDepthSetting entry) {
            synchronized (entries) {
                entries.removeIf(e -> e.matches(entry.symbol, entry.exchange, entry.providerWithType));
                entries.add(entry);
            }
        }
    }

    /**
     * Finds the saved setting of an instrument by symbol, exchange and type.
     */
    public interface SettingLookup {
        HistoricalDepthSetting find(String symbol, String exchange, String type);
    }

    /**
     * How much more history an alias may load: local, then cloud, in nanoseconds.
     */
    public interface HistoricalWidthLookup {
        MutablePair<Long, Long> lookup(String alias);
    }

    private final DxFeedConfig config;
    private final boolean recordRawData;
    private final SettingLookup settingLookup;
    private final long defaultWidth;
    private final long maxWidth;

    private final Map<String, SubscribeInfo> pendingSubscriptions = new ConcurrentHashMap<>();
    private final Map<String, Long> loadedWidths = new ConcurrentHashMap<>();

    /**
     * The default and maximum depths are in hours.
     */
    public HistoricalDataDepthHolder(Layer1ApiProvider provider, DxFeedConfig config, boolean recordRawData,
            SettingLookup settingLookup, int defaultHours, int maxHours) {
        super(provider);
        this.config = config;
        this.recordRawData = recordRawData;
        this.settingLookup = settingLookup;
        this.defaultWidth = TimeUnit.HOURS.toNanos(defaultHours);
        this.maxWidth = TimeUnit.HOURS.toNanos(maxHours);
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        pendingSubscriptions.put(key(subscribeInfo.symbol, subscribeInfo.exchange, subscribeInfo.type), subscribeInfo);
        super.subscribe(subscribeInfo);
    }

    /**
     * The depth the subscription was made with counts as loaded; without a saved choice the
     * default depth does.
     */
    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        SubscribeInfo request = pendingSubscriptions.remove(key(instrumentInfo.symbol, instrumentInfo.exchange, instrumentInfo.type));
        HistoricalDepthSetting setting = request == null ? null
                : settingLookup.find(request.symbol, request.exchange, request.type);
        long width = setting == null ? defaultWidth : setting.getDuration(nanosSinceMidnight());
        loadedWidths.put(alias, Math.min(width, maxWidth));
        super.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        loadedWidths.remove(alias);
        super.onInstrumentRemoved(alias);
    }

    @Override
    public Object sendUserMessage(Object data) {
        if (data instanceof HistoricalWidthRequest) {
            ((HistoricalWidthRequest) data).callback.accept(this::remainingWidth);
            return null;
        }
        if (data instanceof HistoricalDataAddMessage) {
            HistoricalDataAddMessage message = (HistoricalDataAddMessage) data;
            long remaining = Math.max(remainingWidth(message.alias).first, remainingWidth(message.alias).second);
            if (message.width > remaining) {
                Log.warn("Historical data request for " + message.alias + " exceeds the allowed depth");
                return null;
            }
            loadedWidths.merge(message.alias, message.width, Long::sum);
            if (recordRawData) {
                Log.info("Historical data add " + message.alias + " " + message.width + " ns, source "
                        + config.getDownloadConfig());
            }
        }
        return super.sendUserMessage(data);
    }

    private MutablePair<Long, Long> remainingWidth(String alias) {
        long remaining = Math.max(0, maxWidth - loadedWidths.getOrDefault(alias, 0L));
        return new MutablePair<>(remaining, remaining);
    }

    private static long nanosSinceMidnight() {
        java.time.LocalTime now = java.time.LocalTime.now();
        return now.toNanoOfDay();
    }

    private static String key(String symbol, String exchange, String type) {
        return symbol + "\u0000" + exchange + "\u0000" + type;
    }
}
