/*
 * Wraps the symbol string that an InstrumentPanel shows and uses to name itself.
 */
package velox.bookmap;

public class InstrumentId {
	public final String symbol;
	
	
	public InstrumentId(String symbol) {
		this.symbol = symbol;
	}

}
