package velox.bookmap;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Popup for the new total size of orders picked on the chart. The size is shown in instrument
 * units, raw size divided by the size multiplier, and steps by the lot size. When no order may
 * grow, the size can only go down.
 */
public class OrderSizePopup {

    public interface Callback {
        /**
         * size is the new raw total for the orders.
         */
        void onSizeSelected(int[] orderIds, int size);

        /**
         * The popup closed without a new size.
         */
        void onCancel();
    }

    private JPopupMenu popup;

    public void show(Component invoker, int x, int y, int[] orderIds, int totalSize, int lotSize, boolean canIncrease,
            Callback callback, double sizeMultiplier, boolean isDom) {
        if (popup != null) {
            popup.setVisible(false);
        }
        double step = lotSize / sizeMultiplier;
        double current = totalSize / sizeMultiplier;
        SpinnerNumberModel model = new SpinnerNumberModel(Double.valueOf(current), Double.valueOf(step),
                canIncrease ? null : Double.valueOf(current), Double.valueOf(step));
        JSpinner spinner = new JSpinner(model);
        JButton apply = new JButton("Apply");

        JPopupMenu menu = new JPopupMenu();
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        panel.add(new JLabel("Size"));
        panel.add(spinner);
        panel.add(apply);
        menu.add(panel);

        boolean[] applied = new boolean[1];
        Runnable select = () -> {
            applied[0] = true;
            menu.setVisible(false);
            int newSize = (int) Math.round(model.getNumber().doubleValue() * sizeMultiplier);
            callback.onSizeSelected(orderIds, newSize);
        };
        apply.addActionListener(e -> select.run());
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().addActionListener(e -> select.run());
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                if (!applied[0]) {
                    applied[0] = true;
                    callback.onCancel();
                }
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        popup = menu;
        // The DOM sits at the right edge of the chart, so there the popup opens to the left of
        // the cursor.
        int left = isDom ? x - menu.getPreferredSize().width : x;
        menu.show(invoker, left, y);
    }
}
