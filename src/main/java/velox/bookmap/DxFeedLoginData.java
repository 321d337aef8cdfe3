/*
 * Carries the values of one DxFeed login, fixed at construction. DxFeedProvider tells a DxFeed
 * login apart only by this type, and it fails that login as a lost connection without reading any
 * of the fields.
 */
package velox.bookmap;

import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.providers.data.DxFeedUtils;

/**
 * Login to the DxFeed data service: credentials, what the licence allows, and where session tokens
 * are kept between logins.
 */
public class DxFeedLoginData implements LoginData {

    /**
     * The fields are public and final, so each value is read directly and never changes after the
     * constructor runs.
     */
    public final String username;
    public final String password;
    public final boolean isDemo;
    public final FeatureFlags.DxFeedOptions options;
    public final DxFeedUtils.d tokenStore;
    public final boolean usPermissions;
    public final ProviderType providerType;

    public DxFeedLoginData(String username, String password, boolean isDemo, FeatureFlags.DxFeedOptions options,
            DxFeedUtils.d tokenStore, boolean usPermissions, ProviderType providerType) {
        this.username = username;
        this.password = password;
        this.isDemo = isDemo;
        this.options = options;
        this.tokenStore = tokenStore;
        this.usPermissions = usPermissions;
        this.providerType = providerType;
    }
}
