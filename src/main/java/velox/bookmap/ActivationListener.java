/*
 * Callback contract for activation and for each incoming TradeEvent.
 */
package velox.bookmap;

public interface ActivationListener {
	void onActivate();

	void onData(TradeEvent e);
}
