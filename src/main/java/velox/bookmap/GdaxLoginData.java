package velox.bookmap;

import velox.api.layer1.data.LoginData;

/**
 * API key, passphrase and secret of a crypto exchange account; the adapter keeps its own values
 * through settingsAccess.
 */
public class GdaxLoginData implements LoginData {

    public interface SettingsAccess {
        void put(String key, String value);

        String get(String key);
    }

    public final String user;
    public final String password;
    public final String secret;
    public final boolean isDemo;
    public final SettingsAccess settingsAccess;

    public GdaxLoginData(String user, String password, String secret, boolean isDemo, SettingsAccess settingsAccess) {
        this.user = user;
        this.password = password;
        this.secret = secret;
        this.isDemo = isDemo;
        this.settingsAccess = settingsAccess;
    }
}
