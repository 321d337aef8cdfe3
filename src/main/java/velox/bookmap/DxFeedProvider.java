package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * The layer of the live chain that serves DxFeed logins. The DxFeed data service is outside this
 * program and not reachable from it, so a DxFeed login fails the way a failed connection does;
 * every other login and call passes on to the provider below.
 */
public class DxFeedProvider extends Layer1ApiRelay {

    private final DxFeedConfig config;

    public DxFeedProvider(Layer1ApiProvider provider, DxFeedConfig config, int instanceId, boolean live) {
        super(provider);
        this.config = config;
    }

    @Override
    public void login(LoginData loginData) {
        if (loginData instanceof DxFeedLoginData) {
            Log.info("DxFeed login: data service not reachable, download config " + config.getDownloadConfig());
            onLoginFailed(LoginFailedReason.NO_INTERNET_CONNECTION, "DxFeed data service is not reachable");
        } else {
            super.login(loginData);
        }
    }
}
