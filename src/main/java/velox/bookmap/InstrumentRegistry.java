package velox.bookmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import velox.api.layer1.data.InstrumentCoreInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.ProviderType;

/**
 * Known instruments across platforms: for each, its symbol on every platform, the aliases it is
 * linked to for cross instrument trading, its pip size and its price format. The list comes with
 * the platform's instrument service, which is not part of this program, so it holds the instruments
 * subscribed to, each linked with the others of its platform; every other lookup falls back to the
 * caller's own default.
 */
public class InstrumentRegistry {

    public static class InstrumentEntry {
        public String alias;
        public Map<ProviderType, InstrumentCoreInfo> infos = new HashMap<>();
        /**
         * The same map as infos, read by platform when notes are mapped between platforms.
         */
        public Map<ProviderType, InstrumentCoreInfo> coreInfoByPlatform = infos;
        public Set<String> linkedAliases;
        public Double pips;
        /**
         * DecimalFormat pattern for prices, or null for the default formatting.
         */
        public String priceFormat;
    }

    private static InstrumentRegistry instance;

    private final List<InstrumentEntry> entries = new ArrayList<>();

    public static synchronized void initialize() {
        if (instance == null) {
            instance = new InstrumentRegistry();
        }
    }

    public static synchronized InstrumentRegistry getInstance() {
        initialize();
        return instance;
    }

    /**
     * Adds a subscribed instrument, linked with those of its platform added before and they with it.
     */
    public synchronized void register(ProviderType providerType, String alias, InstrumentInfo info) {
        if (find(info) != null) {
            return;
        }
        InstrumentEntry added = new InstrumentEntry();
        added.alias = alias;
        added.infos.put(providerType, info);
        added.linkedAliases = new HashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            InstrumentEntry entry = entries.get(i);
            if (entry.infos.containsKey(providerType)) {
                // Relinked as a new entry, so a list handed out before keeps its links.
                InstrumentEntry relinked = new InstrumentEntry();
                relinked.alias = entry.alias;
                relinked.infos.putAll(entry.infos);
                relinked.linkedAliases = new HashSet<>(entry.linkedAliases);
                relinked.linkedAliases.add(alias);
                entries.set(i, relinked);
                added.linkedAliases.add(entry.alias);
            }
        }
        entries.add(added);
    }

    public synchronized List<InstrumentEntry> getEntries() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /**
     * The entry that names this instrument on any platform, or null.
     */
    public synchronized InstrumentEntry find(InstrumentCoreInfo info) {
        for (InstrumentEntry entry : entries) {
            for (InstrumentCoreInfo coreInfo : entry.infos.values()) {
                if (Objects.equals(coreInfo.symbol, info.symbol) && Objects.equals(coreInfo.exchange, info.exchange)
                        && Objects.equals(coreInfo.type, info.type)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public String priceFormatFor(InstrumentInfo info) {
        InstrumentEntry entry = find(info);
        return entry == null ? null : entry.priceFormat;
    }

    public String describe(InstrumentInfo info) {
        return priceFormatFor(info);
    }

    /**
     * Whether symbol is the instrument templateSymbol names, or one of its contracts: "ES" knows
     * "ES" and "ESZ6".
     */
    public boolean isKnownSymbol(String templateSymbol, String symbol) {
        return symbol.startsWith(templateSymbol);
    }

    /**
     * The symbol of targetSymbol's instrument that matches symbol: for template "ES", target
     * "MES" and symbol "ESZ6" it is "MESZ6".
     */
    public String getAliasFor(String templateSymbol, String targetSymbol, String symbol) {
        return targetSymbol + symbol.substring(templateSymbol.length());
    }
}
