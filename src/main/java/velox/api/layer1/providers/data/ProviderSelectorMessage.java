package velox.api.layer1.providers.data;

import velox.api.layer1.data.ProviderType;

/**
 * User message that selects which platform the following requests are meant for.
 */
public class ProviderSelectorMessage {
    public final ProviderType sourceProviderType;

    public ProviderSelectorMessage(ProviderType sourceProviderType) {
        this.sourceProviderType = sourceProviderType;
    }
}
