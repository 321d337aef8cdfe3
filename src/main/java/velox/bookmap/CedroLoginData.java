package velox.bookmap;

import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.UserPasswordAccountLoginData;
import velox.api.layer1.data.UserPasswordDemoLoginData;

/**
 * Cedro market data login, and the trading login when one is configured (null otherwise).
 */
public class CedroLoginData implements LoginData {
    public final UserPasswordDemoLoginData data;
    public final UserPasswordAccountLoginData trading;

    public CedroLoginData(UserPasswordDemoLoginData data, UserPasswordAccountLoginData trading) {
        this.data = data;
        this.trading = trading;
    }
}
