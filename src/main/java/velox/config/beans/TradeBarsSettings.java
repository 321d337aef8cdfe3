/*
 * Holds the bar height, which is 0 on a new instance until loadDefaultSettings sets it to 80. That
 * method returns this for chaining.
 */
package velox.config.beans;

public class TradeBarsSettings {

    private static final transient int DEFAULT_BARS_HEIGHT = 80;

    private int barsHeight;

    public int getBarsHeight() {
        return barsHeight;
    }

    public void setBarsHeight(int barsHeight) {
        this.barsHeight = barsHeight;
    }

    public TradeBarsSettings loadDefaultSettings() {
        barsHeight = DEFAULT_BARS_HEIGHT;
        return this;
    }
}
