package velox.bookmap;

import velox.api.layer1.data.LoginData;

/**
 * Where the Interactive Brokers client application listens, and the client id to use.
 */
public class IbLoginData implements LoginData {
    public final String host;
    public final int port;
    public final int connectionId;

    public IbLoginData(String host, int port, int connectionId) {
        this.host = host;
        this.port = port;
        this.connectionId = connectionId;
    }
}
