/*
 * Pairs a key stroke with the actions HotkeyManager runs for it; getKey returns altKey when it is
 * set and key otherwise, and getActions returns the live list.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

public class KeyBinding
{
    private KeyStroke key;
    private KeyStroke altKey;
    private List<KeyAction> actions = new ArrayList<>();

    public KeyBinding(KeyStroke key, KeyAction action)
    {
        this.key = key;
        actions.add(action);
        init();
    }

    private void init()
    {
    }

    public KeyStroke getKey()
    {
        return altKey == null ? key : altKey;
    }

    public List<KeyAction> getActions()
    {
        return actions;
    }
}
