package velox.api.layer1.messages;

import java.util.function.IntConsumer;

import velox.api.layer1.data.AccountInfo;

/**
 * Asks which of accountsInfo to trade with; the index of the chosen one goes to the callback.
 */
public class SelectAccountMessage {
    public final AccountInfo[] accountsInfo;
    private final IntConsumer callback;

    public SelectAccountMessage(AccountInfo[] accountsInfo, IntConsumer callback) {
        this.accountsInfo = accountsInfo;
        this.callback = callback;
    }

    public void set(int selectedIndex) {
        callback.accept(selectedIndex);
    }
}
