/*
 * Modal dialog with six spinners in a three-row, two-column grid, each editing one order size of
 * the TradeControlPanelSettings. Stored sizes are integers in units of 1/sizeMultiplier. Each
 * spinner shows the stored value divided by the multiplier, and on every change writes back the
 * rounded product and calls the listener. Reset restores the defaults for the current sizes type
 * and reloads the spinners. Done only closes the dialog, because edits are already stored as they
 * happen.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import velox.config.beans.TradeControlPanelSettings;

public class OrderSizesDialog extends BaseDialog {

    public interface OrderSizesListener {

        void onOrderSizesChanged();
    }

    private TradeControlPanelSettings settings;
    private OrderSizesListener listener;
    /**
     * One spinner per order-size slot, 0 to 5; the loops below walk exactly these six.
     */
    JSpinner[] spinners = new JSpinner[6];
    private double sizeMultiplier;

    public OrderSizesDialog(Frame owner, TradeControlPanelSettings settings, OrderSizesListener listener, double sizeMultiplier) {
        super(owner, true);

        this.sizeMultiplier = sizeMultiplier;
        this.settings = settings;
        this.listener = listener;

        buildControls();

        setTitle("Order sizes");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        // Keeps the packed height but fixes the width at 200.
        setSize(200, this.getSize().height);
        setResizable(false);

    }

    private void buildControls() {

        setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();

        // spinners

        for (int i = 0; i < 6; ++i) {

            // Slot i goes in column i % 2 and row i / 2, so slots 0 to 5 fill rows 0 to 2. The
            // buttons go in row 4.
            gc.gridx = i % 2;
            gc.gridy = i / 2;
            // The left column gets the wider left margin and the right column the wider right
            // margin.
            gc.insets = i % 2 == 0 ? new Insets(4, 8, 4, 4) : new Insets(4, 4, 4, 8);
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1;

            final int index = i;

            // Example: a stored 250 with multiplier 100 is shown as 2.5.
            double size = settings.getOrderSize(i) / sizeMultiplier;

            // Caps the starting value so that it lies within the model's maximum of 999999.
            if (size > 999999)
                size = 999999;

            // Both the minimum and the step are one stored unit, 1/sizeMultiplier; with multiplier
            // 100 that is 0.01.
            spinners[i] = new JSpinner(new SpinnerNumberModel(size, 1 / sizeMultiplier, 999999, 1 / sizeMultiplier));
            DecimalFormat format = new DecimalFormat();
            // Allows as many fraction digits as the integer part of the multiplier has digits.
            // Example: 100 has three digits, so up to three decimals are shown.
            format.setMaximumFractionDigits(new Integer((int)sizeMultiplier).toString().length());
            JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinners[i], format.toPattern());
            spinners[i].setEditor(editor);

            spinners[i].addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    // Converts back to stored units: 2.5 × 100 rounds to 250. Any value change,
                    // including one made by Reset, is stored at once and the listener is notified.
                    settings.setOrderSizes(index, (int) Math.round((Double) spinners[index].getValue() * sizeMultiplier));
                    listener.onOrderSizesChanged();
                }
            });

            add(spinners[i], gc);
        }

        // reset button

        JButton resetButton = new JButton("Reset");
        resetButton.setToolTipText("Reset order sizes to default values");
        resetButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Each setValue below that changes a spinner value also fires that spinner's
                // change listener, which stores the value again.
                settings.setDefaultOrderSizes(settings.getSizesType());

                for (int i = 0; i < 6; ++i) {

                    spinners[i].setValue(settings.getOrderSize(i) / sizeMultiplier);
                }

                // Notifies once more, even when no spinner value changed.
                listener.onOrderSizesChanged();
            }
        });

        gc.gridx = 0;
        gc.gridy = 4;
        gc.gridwidth = 1;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(4, 8, 4, 4);
        add(resetButton, gc);

        // done button

        JButton doneButton = new JButton("Done");
        doneButton.setToolTipText("Save order sizes and close the window");
        doneButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });

        gc.gridx = 1;
        gc.gridy = 4;
        gc.gridwidth = 1;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(4, 4, 4, 8);
        add(doneButton, gc);
    }
}
