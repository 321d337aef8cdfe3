package velox.bookmap;

/**
 * Asks a connection to change its trading password; the connection answers with a
 * TradingPasswordResult.
 */
public class TradingPasswordMessage {
    public final String newPassword;

    public TradingPasswordMessage(String newPassword) {
        this.newPassword = newPassword;
    }
}
