/*
 * Callback that HotkeyManager runs when a binding's key stroke matches.
 */
package velox.bookmap;

import javax.swing.KeyStroke;

public interface KeyAction
{
    void onAction(KeyBinding binding, KeyStroke key);
}
