/*
 * Shows the window where the user enters a license key and activates it. Activate passes the key
 * to LicenseActivation.activateKey. The window is disposed only when that call returns normally.
 * When it throws, the exception message is logged and shown, and the window stays open for another
 * try.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import velox.api.layer1.common.Log;

/**
 * License key entry. Activate checks the key with LicenseActivation.activateKey; the dialog closes
 * (and is disposed) only when the key was accepted, otherwise the reason is shown and the user can
 * try again. Without cancelable the window cannot be closed except by activating.
 */
public class ActivationDialog extends JDialog {

    private final JTextField keyField = new JTextField(36);

    public ActivationDialog(Frame owner, boolean cancelable, boolean modal) {
        super(owner, "Activation - " + BrandingUtils.appName, modal);
        setName("activation-wnd");
        // Without cancelable, the title-bar close does nothing and no Cancel button is added, so a
        // successful activation is the only way to close the window.
        setDefaultCloseOperation(cancelable ? WindowConstants.DISPOSE_ON_CLOSE : WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        keyField.setName("license-key");
        JPanel keyPanel = new JPanel(new BorderLayout(0, 6));
        keyPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        keyPanel.add(new JLabel("License key:"), BorderLayout.NORTH);
        keyPanel.add(keyField, BorderLayout.CENTER);

        JButton activateButton = new JButton("Activate");
        activateButton.setName("button-activate");
        activateButton.addActionListener(e -> activate());
        // Makes Enter in the key field run activate() just as clicking the button does.
        getRootPane().setDefaultButton(activateButton);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (cancelable) {
            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(e -> dispose());
            buttonPanel.add(cancelButton);
        }
        buttonPanel.add(activateButton);

        getContentPane().add(keyPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
    }

    private void activate() {
        try {
            // The text is passed exactly as typed; this dialog does not trim or check it before
            // the call.
            LicenseActivation.activateKey(keyField.getText(), false);
            // Reached only when activateKey returned without throwing, so a rejected key never
            // closes the window.
            dispose();
        } catch (Exception e) {
            Log.info("Activation with the entered key failed: " + e.getMessage());
            // Parented to this dialog so the warning appears over it; the dialog stays open with
            // the key still in the field.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Activation Problem - " + BrandingUtils.appName,
                    JOptionPane.WARNING_MESSAGE);
        }
    }
}
