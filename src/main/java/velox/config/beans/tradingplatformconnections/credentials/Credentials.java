package velox.config.beans.tradingplatformconnections.credentials;

/**
 * User name and password of one connection. Empty while no user name has been entered.
 */
public class Credentials {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isEmpty() {
        return username == null || username.isEmpty();
    }
}
