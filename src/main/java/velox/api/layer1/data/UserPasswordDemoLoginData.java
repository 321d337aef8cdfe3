package velox.api.layer1.data;

/**
 * User name and password, for a demo or a live account. forceReconnection drops another session
 * of the same user.
 */
public class UserPasswordDemoLoginData implements LoginData {
    public final String user;
    public final String password;
    public final boolean isDemo;
    public final boolean forceReconnection;

    public UserPasswordDemoLoginData(String user, String password, boolean isDemo, boolean forceReconnection) {
        this.user = user;
        this.password = password;
        this.isDemo = isDemo;
        this.forceReconnection = forceReconnection;
    }
}
