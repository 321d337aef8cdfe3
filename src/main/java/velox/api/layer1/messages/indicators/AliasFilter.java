package velox.api.layer1.messages.indicators;

/**
 * Decides on which instruments an indicator is shown.
 */
public interface AliasFilter {
    boolean isDisplayedForAlias(String alias);
}
