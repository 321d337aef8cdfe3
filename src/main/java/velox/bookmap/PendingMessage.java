package velox.bookmap;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A setting entry that waits for the user to accept it, with the text that asks for it.
 */
public class PendingMessage {
    public final String text;
    public final CryptoInstrument entry;

    public PendingMessage(String text, CryptoInstrument entry) {
        this.text = text;
        this.entry = entry;
    }

    /**
     * Asks the user about each pending message in turn; accepted entries go to the consumer.
     */
    public static class Handler {
        private final JFrame owner;
        private final boolean confirm;
        private final boolean askOnce;
        private final Consumer<CryptoInstrument> onAccept;
        private final Set<String> asked = new HashSet<>();

        public Handler(JFrame owner, boolean confirm, boolean askOnce, Consumer<CryptoInstrument> onAccept) {
            this.owner = owner;
            this.confirm = confirm;
            this.askOnce = askOnce;
            this.onAccept = onAccept;
        }

        public void addPendingMessages(PendingMessage[] messages) {
            for (PendingMessage message : messages) {
                if (askOnce && !asked.add(message.text)) {
                    continue;
                }
                if (!confirm || JOptionPane.showConfirmDialog(owner, message.text, "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    onAccept.accept(message.entry);
                }
            }
        }
    }
}
