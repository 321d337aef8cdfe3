/*
 * Holds the shared FST serializer configuration, an optional LZ4 framing step, and small
 * step-count helpers. compress and decompress are meant to be used as a pair. Both read
 * FeatureFlags.compressionEnabled, so the flag must have the same value when bytes are written and
 * when they are read back. When the flag is set, each output ends in a trailer that decompress
 * reads to pick the path: a single 0xFF byte means the data is stored raw, and four bytes mean LZ4
 * data followed by its original length.
 */
package velox.bookmap;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.nustaq.serialization.FSTConfiguration;

import velox.api.layer1.datastructure.events.DepthAggregationEvent;
import velox.api.layer1.datastructure.events.MboAggregationEvent;
import velox.api.layer1.datastructure.events.TradeAggregationEvent;
import velox.api.layer1.layers.Layer1ApiIcebergDisplayer;
import velox.api.layer1.layers.Layer1ApiUserIndicatorsConverterLayer;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;

public class FstSerializationUtils {

    /**
     * Counts steps of size step from n up to last, rounding up. For n=0, last=10, step=3: 10/3 is
     * 3 with remainder 1, so the result is 4.
     */
    public static int ceilSteps(long n, long last, long step) {
        int result = (int) ((last-n) / step);
        if ((last-n) % step != 0) {
            result++;
        }
        return result;
    }

    /**
     * Same count rounded down: 0, 10, 3 gives 3. When last is before n, the result is clamped to
     * 0.
     */
    public static int floorSteps(long n, long last, long step) {
        if (last < n) {
            return 0;
        }
        return (int) ((last-n) / step);
    }

    public static AdEvent convertEvent(PositionEvent p) {
        // Yields null when the position event carries no position.
        return p.position == null ? null : new AdEvent(p.time, p.position.x, p.position.y);
    }

    public static FSTConfiguration fstConfig = FSTConfiguration.createDefaultConfiguration();
    static {
        // Classes are registered before any use of the configuration. FST gives registered classes
        // compact ids in registration order, so readers and writers need the same list in the same
        // order.
        registerClasses(fstConfig);

        // Turns off reference sharing, so an object reachable twice is written twice rather than
        // as a back reference.
        fstConfig.setShareReferences(false);
    }

    public static LZ4Factory lz4Factory = LZ4Factory.fastestInstance();
    public static LZ4Compressor lz4Compressor = lz4Factory.fastCompressor();
    public static LZ4FastDecompressor lz4Decompressor = lz4Factory.fastDecompressor();

    public static final byte[] compress(byte[] bytes) {
        if (!FeatureFlags.compressionEnabled) {
            return bytes;
        }
        // Inputs of 256 bytes or fewer take the raw path with a one-byte marker.
        if (bytes.length > 256) {
            final int decompressedLen = bytes.length;

            byte[] compressed = lz4Compressor.compress(bytes);
            final int len = compressed.length + 4;
            byte[] bytesPlus = new byte[len];
            System.arraycopy(compressed, 0, bytesPlus, 0, compressed.length);

            // original length is appended in little-endian order
            bytesPlus[len - 1] = (byte) ((decompressedLen >>> 24) & 0xFF);
            bytesPlus[len - 2] = (byte) ((decompressedLen >>> 16) & 0xFF);
            bytesPlus[len - 3] = (byte) ((decompressedLen >>> 8) & 0xFF);
            bytesPlus[len - 4] = (byte) (decompressedLen >>> 0 & 0xFF);

            return bytesPlus;
        } else {
            // uncompressed case
            final int len = bytes.length + 1;
            byte[] bytesPlus = new byte[len];
            System.arraycopy(bytes, 0, bytesPlus, 0, bytes.length);
            bytesPlus[len - 1] = (byte) 0xFF;
            return bytesPlus;
        }
    }

    public static final byte[] decompress(byte[] bytes) {
        if (!FeatureFlags.compressionEnabled) {
            return bytes;
        }
        final int len = bytes.length;
        // Expects input produced by compress with the flag set, so there is at least one trailer
        // byte to inspect.
        if (bytes[len - 1] != (byte) 0xFF) {
            int decompressedLen = ((bytes[len - 1] & 0xFF) << 24) +
                    ((bytes[len - 2] & 0xFF) << 16) + ((bytes[len - 3] & 0xFF) << 8) +
                    ((bytes[len - 4] & 0xFF) << 0);

            // The four length bytes are stripped before LZ4 sees the block, and the stored length
            // tells the fast decompressor how much output to produce.
            byte[] src = copyPrefix(bytes, bytes.length - 4);
            return lz4Decompressor.decompress(src, decompressedLen);
        }
        // Raw path: drops the single marker byte.
        return copyPrefix(bytes, len - 1);
    }

    public static final byte[] copyPrefix(byte[] bytes, int len) {
        byte[] src = new byte[len];
        System.arraycopy(bytes, 0, src, 0, len);
        return src;
    }

    public static void registerClasses(FSTConfiguration fstConfig) {
        // Registers the event and value classes that are written through FST; the order of this
        // list defines their ids.
        fstConfig.registerClass(
                DepthEvent.class,
                DepthAggregationEvent.class,
                MboSendEvent.class,
                MboReplaceEvent.class,
                MboCancelEvent.class,
                MboAggregationEvent.class,
                MboAggregationEvent.Order.class,
                MboAggregationEvent.PriceSizeUpdate.class,
                TradeEvent.class,
                TradeAggregationEvent.class,
                AdEvent.class,
                PositionEvent.class,
                IntPoint.class,
                TimedItem.class,
                OrderBookEvent.class,
                PriceLevelsEvent.class,
                VolumePair.class,
                CountVolume.class,
                CounterPair.class,
                IntCounter.class,

                FileBackedLevel.FilePointer.class,
                EventPageStore.TimedValue.class,
                LevelFlagsEvent.LevelFlag.class,
                AggregationEventsBundle.class,
                EventType.class,
                PriceEvent.class,
                QuotesDeltaEvent.class,
                LevelStatisticEvent.class,
                ColumnConditionalResetAggregationEvent.class,
                ResetEvent.class,

                BidAskPair.class,
                TradeCounters.class,

                CandleInterval.class,
                Candle.class,
                LevelsSnapshotEvent.class,
                LevelsEvent.class,
                OhlcEvent.class,
                OhlcAggregationEvent.class,
                CustomGeneratedEventAliased.class,
                Layer1ApiIcebergDisplayer.IcebergEvent.class,

                FeedExecutionEvent.class,
                BestPriceEvent.class,

                Layer1ApiUserIndicatorsConverterLayer.IndicatorPointEvent.class,
                Layer1ApiUserIndicatorsConverterLayer.IndicatorValuesEvent.class);
    }
}
