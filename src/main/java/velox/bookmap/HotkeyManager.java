/*
 * Global hotkey table. A static key event dispatcher is added to the current keyboard focus
 * manager when the class loads, unless a build flag disables hotkeys. It matches key presses and
 * releases against registrations keyed by name and window. A match runs every action of the
 * binding and then records a ShortcutEvent for diagnostics. The dispatcher always returns false,
 * so matched keys still reach their normal Swing targets.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class HotkeyManager
{
    /**
     * One binding owned by a window; the name and window together identify it for replacement and
     * removal.
     */
    static class HotkeyRegistration
    {
        String name;
        Window window;
        KeyBinding binding;

        public HotkeyRegistration(String name, Window window, KeyBinding binding)
        {
            this.name = name;
            this.window = window;
            this.binding = binding;
        }
    }

    public static final KeyStroke keyPeriod = KeyStroke.getKeyStroke("PERIOD");
    public static final KeyStroke keyComma = KeyStroke.getKeyStroke("COMMA");
    public static final KeyStroke keySpace = KeyStroke.getKeyStroke("SPACE");
    public static final KeyStroke keyCtrlO = KeyStroke.getKeyStroke("control O");
    public static final KeyStroke keyCtrlS = KeyStroke.getKeyStroke("control S");
    public static final KeyStroke keyM = KeyStroke.getKeyStroke("M");
    /**
     * The plain strokes above match key presses only; keyReleasedD matches the release, because
     * getKeyStrokeForEvent gives a release-flagged stroke for KEY_RELEASED events.
     */
    public static final KeyStroke keyPressedD = KeyStroke.getKeyStroke("pressed D");
    public static final KeyStroke keyReleasedD = KeyStroke.getKeyStroke("released D");
    public static final KeyStroke keyL = KeyStroke.getKeyStroke("L");
    public static final KeyStroke keyCtrlZ = KeyStroke.getKeyStroke("control Z");
    public static final KeyStroke keyCtrlY = KeyStroke.getKeyStroke("control Y");
    /**
     * These pair Ctrl with a key code, so both main-row and keypad plus and minus can be bound.
     */
    public static final KeyStroke keyPlus = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.CTRL_DOWN_MASK);
    public static final KeyStroke keyAdd = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK);
    public static final KeyStroke keyEquals = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.CTRL_DOWN_MASK);
    public static final KeyStroke keyMinus = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK);
    public static final KeyStroke keySubtract = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK);
    public static final KeyStroke keyCtrlT = KeyStroke.getKeyStroke("control T");
    public static final KeyStroke keyTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK);
    public static final KeyStroke keyCtrlW = KeyStroke.getKeyStroke("control W");

    /**
     * A copy-on-write list, so registering or unregistering during dispatch does not disturb the
     * loop iterating over it.
     */
    private static List<HotkeyRegistration> registrations = new CopyOnWriteArrayList<>();

    static
    {
        KeyEventDispatcher ked = new KeyEventDispatcher()
        {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e)
            {
                if (e.getID() == KeyEvent.KEY_PRESSED || e.getID() == KeyEvent.KEY_RELEASED)
                {
                    Object src = e.getSource();
                    // Events from text components are left alone, so typing never triggers
                    // hotkeys.
                    if (src != null && !(src instanceof JTextComponent))
                    {
                        // Hotkeys are skipped while the canvas holds any chart with trading
                        // enabled.
                        if (src instanceof BookMapCanvas &&
                                ((BookMapCanvas) src).getPendingItems().stream().filter(d -> d instanceof BookMapChart)
                                    .anyMatch(d -> ((BookMapChart)d).isAnyTradingEnabled()))
                        {
                            return false;
                        }

                        // The property is compared case-sensitively with TRUE; any other value
                        // lets hotkeys run.
                        if ("TRUE".equals(System.getProperties().getProperty("dialogIsVisible")))    // if any dialog is open
                            return false;

                        Window window = SwingUtilities.getWindowAncestor(e.getComponent());
                        KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);
                        for (HotkeyRegistration r : registrations)
                        {
                            KeyBinding b = r.binding;
                            // Window identity decides the match, so a binding fires only in the
                            // window it was registered for, and several registrations can match
                            // one event.
                            if (ks.equals(b.getKey()) && r.window == window)
                            {
                                for (KeyAction a : b.getActions())
                                {
                                    a.onAction(b, ks);
                                }
                                dispatchAction(r.name, b, e.getComponent());
                            }
                        }
                    }
                }

                return false;
            }
        };

        if (!BuildFlags.hotkeysDisabled)
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(ked);
    }

    public static void register(String name, Window window, KeyBinding binding)
    {
        // Registering again with the same name and window replaces the earlier binding instead of
        // adding a duplicate.
        unregister(name, window);
        registrations.add(new HotkeyRegistration(name, window, binding));
    }

    public static void register(String name, WindowContentPanel panel, KeyBinding binding)
    {
        register(name, panel.getFrame(), binding);
    }

    public static void unregister(String name, Window window)
    {
        // Objects.equals lets a null name match a null name.
        registrations.removeIf(registration ->
                Objects.equals(registration.name, name) && registration.window == window);
    }

    public static void unregisterAll(Window window)
    {
        registrations.removeIf(r -> r.window == window);
    }

    private static void dispatchAction(String name, KeyBinding binding, Component source)
    {
        DiagnosticsLogs.recordEvent(new ShortcutEvent(name, binding, source));
    }
}
