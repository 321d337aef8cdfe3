package velox.api.layer1.data;

/**
 * User name and password of a trading account, optionally with a new password to set.
 * forceReconnection drops another session of the same user.
 */
public class UserPasswordAccountLoginData implements LoginData {
    public final String user;
    public final String password;
    public final String newPassword;
    public final int account;
    public final boolean forceReconnection;

    public UserPasswordAccountLoginData(String user, String password, String newPassword, int account,
            boolean forceReconnection) {
        this.user = user;
        this.password = password;
        this.newPassword = newPassword;
        this.account = account;
        this.forceReconnection = forceReconnection;
    }

    public UserPasswordAccountLoginData(String user, String password, int account, boolean forceReconnection) {
        this(user, password, null, account, forceReconnection);
    }
}
