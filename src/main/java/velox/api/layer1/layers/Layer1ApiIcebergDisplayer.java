package velox.api.layer1.layers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.bookmap.DeferredAnnotation;
import velox.gui.StrategyPanel;

/**
 * The built-in iceberg detector study, switched on and off per instrument from its panel.
 */
@Layer1StrategyName("Iceberg detector")
@DeferredAnnotation
public class Layer1ApiIcebergDisplayer extends Layer1ApiRelay implements Layer1CustomPanelsGetter {

    /**
     * Hidden volume found at a price level of one side.
     */
    public static class IcebergEvent implements CustomGeneratedEvent {
        private static final long serialVersionUID = 1L;

        private final long time;
        public final boolean isBid;
        public final int price;
        public final int size;

        public IcebergEvent(long time, boolean isBid, int price, int size) {
            this.time = time;
            this.isBid = isBid;
            this.price = price;
            this.size = size;
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public Object clone() {
            return new IcebergEvent(time, isBid, price, size);
        }
    }

    private final Set<String> activeAliases = Collections.synchronizedSet(new HashSet<>());

    public Layer1ApiIcebergDisplayer(Layer1ApiProvider provider) {
        super(provider);
    }

    /**
     * Whether icebergs can be shown for instruments of the provider: any provider a connection is
     * made to.
     */
    public static boolean a(ProviderType providerType) {
        return providerType != null && providerType.isLive();
    }

    /**
     * Switches the study on or off for the instrument alias.
     */
    public void a(String alias, boolean active) {
        if (active) {
            activeAliases.add(alias);
        } else {
            activeAliases.remove(alias);
        }
    }

    /**
     * The study has no settings of its own: its panel is the switch the program shows.
     */
    @Override
    public StrategyPanel[] getCustomGuiFor(String alias, String indicatorName) {
        return new StrategyPanel[0];
    }
}
