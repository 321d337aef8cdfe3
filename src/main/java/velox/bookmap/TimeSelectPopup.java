/*
 * Popup with hour and minute spinners seeded from a minute count, plus an OK button that hides the
 * popup and hands the chosen total, in minutes, to the given consumer. Both spinners use
 * double-valued number models, which getTotalMinutes reads back and combines.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import velox.api.layer1.common.Log;

public class TimeSelectPopup extends JPopupMenu {
    private JSpinner hoursSpinner;
    private JSpinner minutesSpinner;

    public TimeSelectPopup(long totalMinutes, Consumer<Integer> resultConsumer) {
        GridBagLayout gblMenu = new GridBagLayout();
        gblMenu.columnWidths = new int[]{60, 0, 60, 0, 0};
        gblMenu.rowHeights = new int[]{0, 0};
        gblMenu.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        gblMenu.rowWeights = new double[]{0.0, Double.MIN_VALUE};
        setLayout(gblMenu);

        hoursSpinner = new JSpinner();
        // Hours are seeded by integer division, so 135 minutes gives 2; the model constructor
        // throws IllegalArgumentException when the start lies outside 0 to 23, as it does for 1440
        // minutes or more.
        hoursSpinner.setModel(new SpinnerNumberModel(totalMinutes / 60, 0d, 23d, 1d));
        GridBagConstraints gbc_hoursSpinner = new GridBagConstraints();
        gbc_hoursSpinner.fill = GridBagConstraints.HORIZONTAL;
        gbc_hoursSpinner.insets = new Insets(0, 0, 0, 5);
        gbc_hoursSpinner.gridx = 0;
        gbc_hoursSpinner.gridy = 0;
        add(hoursSpinner, gbc_hoursSpinner);

        JLabel lblSplit = new JLabel(":");
        GridBagConstraints gbc_lblSplit = new GridBagConstraints();
        gbc_lblSplit.insets = new Insets(0, 0, 0, 5);
        gbc_lblSplit.gridx = 1;
        gbc_lblSplit.gridy = 0;
        add(lblSplit, gbc_lblSplit);

        minutesSpinner = new JSpinner();
        // The remainder seeds the minutes, 135 % 60 = 15; a negative totalMinutes yields a
        // negative remainder in Java and also fails the model's bounds check.
        minutesSpinner.setModel(new SpinnerNumberModel(totalMinutes % 60, 0d, 59d, 1d));
        GridBagConstraints gbc_minutesSpinner = new GridBagConstraints();
        gbc_minutesSpinner.insets = new Insets(0, 0, 0, 5);
        gbc_minutesSpinner.fill = GridBagConstraints.HORIZONTAL;
        gbc_minutesSpinner.gridx = 2;
        gbc_minutesSpinner.gridy = 0;
        add(minutesSpinner, gbc_minutesSpinner);

        JButton btnOk = new JButton("OK");
        GridBagConstraints gbc_btnOk = new GridBagConstraints();
        gbc_btnOk.gridx = 3;
        gbc_btnOk.gridy = 0;
        add(btnOk, gbc_btnOk);

        btnOk.addActionListener(e -> {
            int selectedMinutes = getTotalMinutes();
            // The popup is hidden before the consumer runs.
            setVisible(false);
            Log.warn(selectedMinutes + "");
            resultConsumer.accept(selectedMinutes);
        });
    }

    private int getTotalMinutes() {
        // The values are Doubles because the models were built from double arguments; 2.0 * 60 +
        // 15.0 = 135.0 rounds to 135.
        return (int)Math.round((double)hoursSpinner.getValue() * 60 + (double)minutesSpinner.getValue());
    }
}
