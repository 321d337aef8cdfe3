/*
 * Pairs an int version with a text value in public fields.
 */
package velox.config.beans;

public class StrategySettingsEntry {

    public int version;
    public String text;
    
    public StrategySettingsEntry() {
    }

    public StrategySettingsEntry(int version, String text) {
        this.version = version;
        this.text = text;
    }

    /**
     * Delegates to the two-argument constructor; a null source throws NullPointerException.
     */
    public StrategySettingsEntry(StrategySettingsEntry source) {
        this(source.version, source.text);
    }

    @Override
    public String toString() {
        return "StrategySettingsEntry [version=" + version + ", text=" + text + "]";
    }
}
