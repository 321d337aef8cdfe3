package velox.api.layer1.data;

import java.util.List;

/**
 * Instrument lookup offered by a provider: the instruments matching a partly typed subscription.
 */
public interface SimpleLookupInfo {
    List<LookupSubscribeInfo> get(SubscribeInfo subscribeInfo);
}
