/*
 * A small non-modal dialog that sets the chart refresh period in milliseconds and toggles
 * presentation mode. It has no OK or Cancel step. Each spinner change and each checkbox click
 * writes straight into the static AppConfig fields and persists them through SettingsStore, so
 * closing the dialog keeps whatever was last set. The constructor creates all three controls
 * before buildContent lays them out. The Restore listener reads presentationModeBox, which is
 * assigned later in the constructor, but it only runs on a click. Restore puts back 25 ms with
 * presentation mode on.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChartsRefreshRateDialog extends BaseDialog {

    private final JSpinner refreshSpinner;
    private final JButton restoreButton;
    private final JCheckBox presentationModeBox;

    public ChartsRefreshRateDialog(JFrame owner) {
        super(owner, false);
        setName("charts-refresh-rate-dialog");
        setTitle("Charts Refresh Rate");
        // The spinner starts at the current AppConfig.activeSpeed and is bounded to 8..1000 in
        // steps of 1. The SpinnerNumberModel constructor throws IllegalArgumentException if
        // activeSpeed lies outside that range.
        refreshSpinner = new JSpinner(new SpinnerNumberModel(AppConfig.activeSpeed, 8, 1000, 1));
        refreshSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Every committed spinner value becomes the active rate at once and is persisted.
                // There is no debounce, so each arrow press causes one write.
                setRefreshRate(((Integer) refreshSpinner.getValue()).intValue());
            }
        });
        restoreButton = new JButton("Restore");
        restoreButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Setting the spinner to 25 fires its change listener, which already calls
                // setRefreshRate. The explicit call below covers the case where the spinner
                // already shows 25; the model then fires no change event, and the rate would
                // otherwise not be persisted.
                refreshSpinner.setValue(25);
                setRefreshRate(25);
                // setSelected does not fire ActionListeners, so the restored flag must be saved by
                // hand.
                presentationModeBox.setSelected(true);
                savePresentationMode();
            }

        });
        presentationModeBox = new JCheckBox("Presentation mode");
        presentationModeBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                savePresentationMode();
            }
        });
        presentationModeBox.setSelected(AppConfig.presentationMode);
        presentationModeBox.setToolTipText("Select it when recording a video, presenting via screen sharing, etc.");
        buildContent();
    }

    private void buildContent() {
        JPanel contentPane = (JPanel) getContentPane();
        ImageIcon infoIcon = null;
        try {
            // If loading fails, infoIcon stays null and the info label shows its text with no
            // icon.
            infoIcon = IconLoader.loadIcon("resources/icons/get_info_16.png", false);
        } catch (Exception e) {
            // the label is shown without an icon
        }

        // The content is a vertical stack of three rows: the spinner row with Restore, the
        // presentation checkbox, and the hint text.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        {
            JPanel panel2 = new JPanel();
            getContentPane().add(panel2);
            panel2.setLayout(new BoxLayout(panel2, BoxLayout.X_AXIS));
            {
                JPanel panel = new JPanel(new BorderLayout(6, 0));
                panel2.add(panel);
                panel.add(new JLabel("Refresh charts every [8-1000]"), BorderLayout.WEST);
                panel.add(refreshSpinner, BorderLayout.CENTER);
                panel.add(new JLabel("milliseconds"), BorderLayout.EAST);
            }
            {
                panel2.add(Box.createHorizontalStrut(20));
            }
            {
                panel2.add(restoreButton);

            }
        }
        {
            JPanel presentationPanel = new JPanel();
            presentationPanel.setBorder(new EmptyBorder(2, 0, 0, 0));
            getContentPane().add(presentationPanel);
            presentationPanel.setLayout(new BorderLayout(0, 0));
            presentationPanel.add(presentationModeBox);
            presentationModeBox.setHorizontalAlignment(SwingConstants.LEFT);
        }
        {
            JPanel panel2 = new JPanel();
            panel2.setBorder(new EmptyBorder(10, 0, 0, 0));
            getContentPane().add(panel2);
            panel2.setLayout(new BoxLayout(panel2, BoxLayout.X_AXIS));
            panel2.add(new JLabel("<html>Increase refresh period if your hardware does not support advanced GPU"
                                  + "<br>"
                                  + "functionality or has low video memory.</html>", infoIcon, SwingConstants.LEADING));
        }

        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // pack sizes the dialog to its preferred content before resizing is locked, so the fixed
        // size fits all rows.
        pack();
        setResizable(false);
    }

    /**
     * Stores the active period and derives the covered period as at least 200 ms. For example, 25
     * gives a covered period of 200, and 500 gives 500. Both are persisted as decimal strings.
     * Callers outside the dialog can use this method, but it does not move the spinner.
     */
    public void setRefreshRate(int refreshRate) {
        AppConfig.activeSpeed = refreshRate;
        AppConfig.coveredSpeed = Math.max(AppConfig.activeSpeed, 200);
        SettingsStore.putSetting("fps.active.speed", String.valueOf(AppConfig.activeSpeed));
        SettingsStore.putSetting("fps.covered.speed", String.valueOf(AppConfig.coveredSpeed));
    }

    /**
     * Copies the checkbox state into AppConfig and persists it as "true" or "false".
     */
    private void savePresentationMode() {
        AppConfig.presentationMode = presentationModeBox.isSelected();
        SettingsStore.putSetting("fps.is_presentation_mode", String.valueOf(AppConfig.presentationMode));
    }
}
