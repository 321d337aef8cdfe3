/*
 * Keeps a list of pips and size-multiplier entries, keyed by the provider's programmatic name,
 * symbol, exchange and type. getEntry returns the first entry whose four keys match. The string
 * "AUTO" in symbol, exchange or type counts as null on both sides of that match. setEntry removes
 * any matching entry and then appends a new one, so writes made through it keep one entry per key
 * set. The CryptoInstrument overload writes the instrument's symbol with a null exchange and a
 * null type.
 */
package velox.config.beans;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.data.ProviderType;
import velox.bookmap.CryptoInstrument;

public class CryptoPipsMultiplierSettings {
	
    public static class CryptoPipsMultiplierSettingsEntry{
    	private final String provider;
		private final String symbol;
		private final String exchange;
		private final String type;
		public final double pips;
		public final double sizeMultiplier;
		
		/**
		 * Leaves every key null and both numbers NaN.
		 */
		private CryptoPipsMultiplierSettingsEntry() {
			this(null,null,null,null,Double.NaN,Double.NaN);
		}
		
		public CryptoPipsMultiplierSettingsEntry(String provider, String symbol, String exchange, String type, double pips, double sizeMultiplier) {
			this.provider = provider;
			this.symbol = symbol;
			this.exchange = exchange;
			this.type = type;
			this.pips = pips;
			this.sizeMultiplier = sizeMultiplier;
		}

    }

    
	private ArrayList<CryptoPipsMultiplierSettingsEntry> entries = new ArrayList<>();
	
    public CryptoPipsMultiplierSettings() {
        setDefaults();
    }

    public CryptoPipsMultiplierSettings(final CryptoPipsMultiplierSettings other) {
		// A null source falls back to an empty list.
		if (other == null)
			setDefaults();
		else {
			entries.clear();
			// Copies the list but shares the entry objects; their fields are final, so only the
			// list membership is independent.
			entries.addAll(other.entries);
		}
    }
    
    public void setDefaults() {
    	entries = new ArrayList<>();
    }
    
    /**
     * Provider is compared through getProgrammaticName, so provider must not be null. Example: a
     * stored symbol "AUTO" and a queried symbol null both become null, and StringUtils.equals
     * treats two nulls as equal.
     */
    public CryptoPipsMultiplierSettingsEntry getEntry(ProviderType provider, String symbol, String exchange, String type) {
    	return entries.stream().filter(e -> StringUtils.equals(e.provider, provider.getProgrammaticName()))
    			.filter(e -> StringUtils.equals(autoToNull(e.symbol, null), autoToNull(symbol, null)))
    			.filter(e -> StringUtils.equals(autoToNull(e.exchange, null), autoToNull(exchange, null)))
    			.filter(e -> StringUtils.equals(autoToNull(e.type, null), autoToNull(type, null)))
    			.findFirst().orElse(null);
    }
    
    /**
     * Returns the replaced entry, or null if none matched. The new entry keeps the caller's raw
     * keys, so a stored "AUTO" stays "AUTO" and still matches null on lookup.
     */
    public CryptoPipsMultiplierSettingsEntry setEntry(ProviderType provider, String symbol, String exchange, String type, double pips, double sizeMultiplier) {
    	final CryptoPipsMultiplierSettingsEntry oldEntry = getEntry(provider, symbol, exchange,type);
    	if (oldEntry != null)
    		entries.remove(oldEntry);
    	entries.add(new CryptoPipsMultiplierSettingsEntry(provider.getProgrammaticName(),symbol,exchange,type, pips, sizeMultiplier));
    	return oldEntry;
    }
    
    public void setEntry(CryptoInstrument item) {
    	setEntry(item.getExchange().providerType,
				item.getCurrencyPair().getSymbol(), null,null,
				item.getPipsSizeMultiplierInfo().pips, item.getPipsSizeMultiplierInfo().sizeMultiplier);
    }
    
    /**
     * Every call in this class passes null as autoReplacement.
     */
    private static String autoToNull(String in, String autoReplacement) {
    	if ("AUTO".equals(in)) return autoReplacement;
    	return in;
    }
}
