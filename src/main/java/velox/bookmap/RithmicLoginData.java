package velox.bookmap;

import velox.api.layer1.data.LoginData;

/**
 * Rithmic credentials, the server configuration ("system|gateway|quote mode") and the name the
 * application logs in under.
 */
public class RithmicLoginData implements LoginData {
    public final String user;
    public final String password;
    public final String configuration;
    public final String appName;

    public RithmicLoginData(String user, String password, String configuration, String appName) {
        this.user = user;
        this.password = password;
        this.configuration = configuration;
        this.appName = appName;
    }
}
