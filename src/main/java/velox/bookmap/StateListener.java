/*
 * Callback receiving a StrategyRunner and whether it is now running.
 */
package velox.bookmap;

public interface StateListener {
	void onStateChanged(StrategyRunner runner, boolean running);
}
