/*
 * Opens the order size popup over a visible frame and reaches the open popup through the menu
 * selection manager, since results come back only through its callback. The first show checks the
 * size shown, that the spinner cannot step up, and that Apply after one step down reports 200 raw
 * units. The second show allows growth and checks that closing without Apply is reported as a
 * cancel. The frame is disposed in finally, even when an assertion fails.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The size popup the chart opens on orders: the new total goes back in raw units, it cannot grow
 * when no order may grow, and closing it is reported.
 */
class OrderSizePopupTradingTest {

    /**
     * Depth-first search for the first component of the given type; with text null any instance
     * matches, otherwise the component's button text must equal it.
     */
    static <T extends Component> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText()))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void newSizeInInstrumentUnitsGoesBackRawAndCannotGrowForDoNotIncreaseOrders() throws Exception {
        List<String> calls = new ArrayList<>();
        int[] ids = { 7, 9 };
        // The callback checks that the order ids pass through unchanged and records each outcome
        // as a string, so the order of calls can be asserted.
        OrderSizePopup.Callback callback = new OrderSizePopup.Callback() {
            public void onSizeSelected(int[] orderIds, int size) {
                assertArrayEquals(ids, orderIds);
                calls.add("size " + size);
            }

            public void onCancel() {
                calls.add("cancel");
            }
        };
        JFrame frame = new JFrame();
        JPanel chart = new JPanel();
        OrderSizePopup popup = new OrderSizePopup();
        SwingUtilities.invokeAndWait(() -> {
            frame.add(chart);
            frame.setSize(300, 200);
            // The frame must be showing before the popup opens, because a popup can only be shown
            // over an invoker that is on screen.
            frame.setVisible(true);
            // 300 raw with a size multiplier of 100 shows as 3, in lots of 100.
            popup.show(chart, 10, 10, ids, 300, 100, false, callback, 100.0, false);
        });
        try {
            SwingUtilities.invokeAndWait(() -> {
                // The open popup is the first element of the selected menu path.
                JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
                JSpinner spinner = find(menu, JSpinner.class, null);
                assertEquals(3.0, spinner.getValue());
                // A null next value means the spinner is already at its upper bound, so the total
                // cannot grow.
                assertEquals(null, spinner.getNextValue());
                // One step down from 3 lots gives 2, which Apply reports as 2 × 100 = 200 raw
                // units.
                spinner.setValue(spinner.getPreviousValue());
                find(menu, JButton.class, "Apply").doClick();
            });
            assertEquals(List.of("size 200"), calls);

            SwingUtilities.invokeAndWait(() -> {
                // Shown again with different flags; this time the spinner may step up from 3 to 4.
                popup.show(chart, 10, 10, ids, 300, 100, true, callback, 100.0, true);
                JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
                assertEquals(4.0, find(menu, JSpinner.class, null).getNextValue());
                // Clearing the selected path closes the popup without Apply, which must reach
                // onCancel.
                MenuSelectionManager.defaultManager().clearSelectedPath();
            });
            assertEquals(List.of("size 200", "cancel"), calls);
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
