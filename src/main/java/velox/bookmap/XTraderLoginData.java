package velox.bookmap;

import velox.api.layer1.data.LoginData;

/**
 * Credentials for X_TRADER, with the native handle of the window its login prompt belongs to.
 */
public class XTraderLoginData implements LoginData {
    public final String user;
    public final String password;
    public final long windowHandle;

    public XTraderLoginData(String user, String password, long windowHandle) {
        this.user = user;
        this.password = password;
        this.windowHandle = windowHandle;
    }
}
