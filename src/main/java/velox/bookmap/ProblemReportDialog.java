/*
 * Reuses the error dialog as a problem-report form: Report replaces Continue, Cancel replaces
 * Exit, and two pre-checked boxes ask whether to attach logs and system info. Pressing Report sets
 * a flag that dismiss checks, so an empty description keeps the dialog open and shows a warning.
 * After the dialog closes, initComponents tells whether Report was pressed, saveOptions whether
 * logs should be attached, and toggleDetails whether system info should be attached.
 */
package velox.bookmap;

import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ProblemReportDialog extends ErrorDialog {
    public ProblemReportDialog(Frame frame) {
        super(frame, true, "", DialogOptions.ErrorSeverity.ERROR, null, false, false);
        // The field initializers run after super returns and before this call, so both checkboxes
        // already exist when buildLayout restyles the parent's components.
        buildLayout();
    }

    private JCheckBox attachLogsBox = new JCheckBox("Attach last logs (recommended)");
    private JCheckBox attachSystemInfoBox = new JCheckBox("Attach system info (recommended)");

    private boolean reportPressed = false;

    @Override
    protected void dismiss() {
        // Clearing the flag lets a later dismiss without Report, such as Cancel, close the dialog
        // normally.
        if (reportPressed && getDescription().isEmpty()) {
            reportPressed = false;
            JOptionPane.showMessageDialog(null, "Details required", "Details required", JOptionPane.WARNING_MESSAGE);
        } else {
            super.dismiss();
        }
    }

    public boolean initComponents() {
        return reportPressed;
    }

    public boolean saveOptions() {
        return attachLogsBox.isSelected();
    }

    public boolean toggleDetails() {
        return attachSystemInfoBox.isSelected();
    }


    private void buildLayout() {
        setTitle("Report a problem");

        messageEditorPane.setText("<html>Please press \"Report\" \n" +
                                          "<br>\n" +
                                          "to report the details to our support team, or press \"Cancel\".\n" +
                                          "</html>");
        iconLabel.setIcon(UIManager.getIcon("OptionPane.informationIcon"));
        continueButton.setText("Report");
        exitButton.setText("Cancel");


        JPanel attachLogsBoxPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        attachLogsBoxPanel.add(attachLogsBox);
        sectionPanel.add(attachLogsBoxPanel);
        JPanel sendSystemInfoBoxPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        sendSystemInfoBoxPanel.add(attachSystemInfoBox);
        sectionPanel.add(sendSystemInfoBoxPanel);

        JPanel detailsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        detailsPanel.add(new JLabel("Details (required):"));
        sectionPanel.add(detailsPanel);

        // Sets the flag that dismiss checks before it enforces the required details.
        continueButton.addActionListener(e -> reportPressed = true);

        attachLogsBox.setSelected(true);
        attachSystemInfoBox.setSelected(true);

        // Hides the parent controls this form does not use; reportErrorCheckBox is also unchecked.
        detailsButton.setVisible(false);
        reportErrorCheckBox.setVisible(false);
        reportErrorCheckBox.setSelected(false);
    }
}
