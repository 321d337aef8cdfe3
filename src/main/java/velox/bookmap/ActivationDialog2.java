/*
 * Builds a modal license-activation window that stacks a logo strip, a background image carrying
 * read-only welcome text, and a row with Close and insert-key buttons. The insert-key button runs
 * LicenseActivation.activate(), reads the result, and closes the dialog only if
 * FeatureFlags.activated is set afterwards; otherwise the window stays open for another try. When
 * the window first appears, a listener reads the stored activation result. It shows a warning for
 * a lost connection or an expired key, and passes a simultaneous-connection result to the
 * connection-limit handler. Close and the window's own close button both dispose the dialog.
 */
package velox.bookmap;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import velox.api.layer1.common.Log;

public class ActivationDialog2 extends JDialog {

    public ActivationDialog2(String activationError) {
        // A null owner with APPLICATION_MODAL blocks input to every other window of the
        // application until this dialog is disposed.
        super((JDialog) null, Dialog.ModalityType.APPLICATION_MODAL);

        setName("offering-wnd");

        // Must run before the listeners below are attached, because it creates enterKeyButton and
        // closeButton; with the calls swapped both fields are still null and addActionListener
        // throws.
        initComponents();

        // Centers the dialog on the screen; this relies on pack() inside initComponents having
        // already given the dialog its size.
        setLocationRelativeTo(null);

        enterKeyButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // activate() runs synchronously on the event thread, so getActivationResult() on
                // the next line sees the outcome of this attempt.
                LicenseActivation.activate();
                if (LicenseActivation.getActivationResult() == LoginStatus.SIMULTANEOUS_CONNECTION) {
                    Log.error("Simultaneous connection received as response to first login. Actually this should not happen.");
                    // The dialog itself is passed as the parent, so any window the handler opens
                    // is placed relative to this activation window.
                    LicenseActivation.handleConnectionLimit(ActivationDialog2.this, null);
                }

                // If activation did not set the flag, the dialog stays visible so the user can
                // enter a key again or press Close.
                if (FeatureFlags.activated) {
                    setVisible(false);
                    dispose();
                }
            }
        });

        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });

        // windowOpened fires once, on the first display, so the warning reflects whatever result
        // was stored before the dialog appeared.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                String msg = null;

                LoginStatus result = LicenseActivation.getActivationResult();

                // A null result means no attempt has been recorded yet, so nothing is shown.
                if (result != null) {

                    switch (result) {

                        case CONNECTION_LOST:
                            msg = "Can't reach activation servers. Please check your internet connection.";
                            break;
                        case EXPIRED:
                            msg = "License key expired";
                            break;
                        case SIMULTANEOUS_CONNECTION:
                            Log.error("Simultaneous connection received as response to first login. Actually this should not happen.");
                            LicenseActivation.handleConnectionLimit(ActivationDialog2.this, null);
                            break;
                        // Any other status leaves msg null, which suppresses the popup below.
                        default:
                            break;
                    }
                }

                if (msg != null) {
                    // A null parent puts the warning in its own centered window; the title is
                    // "Activation Problem - " followed by the branding name.
                    JOptionPane.showMessageDialog(null, msg, "Activation Problem - " + BrandingUtils.appName, JOptionPane.WARNING_MESSAGE);
                }
            }
        });

    }

    /**
     * Creates every child component, then nests them with GroupLayout: the logo panel on top, the
     * image panel with the text panel on its right side, and the button row at the bottom. It
     * finishes with pack(), so the dialog's size is known before the caller centers it.
     */
    private void initComponents() {

        logoPanel = new javax.swing.JPanel();
        logoLabel = new javax.swing.JLabel();
        buttonPanel = new javax.swing.JPanel();
        closeButton = new javax.swing.JButton();
        enterKeyButton = new javax.swing.JButton();
        try {
            // A resource that cannot be loaded becomes a RuntimeException, which aborts the
            // constructor, so a dialog is never built with a missing background.
            imagePanel = new ImagePanel(new javax.swing.ImageIcon(IconLoader.loadResource("resources/icons/chess.jpg")));
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }
        textPanel = new javax.swing.JPanel();
        licenseText = new LicenseWelcomePane();
        enterKeyButton.setName("button-enter-license-key");

        textPanel.setOpaque(false);

        // An alpha of 0 makes the editor pane fully transparent; together with the non-opaque
        // textPanel, this lets the chess image show behind the text.
        licenseText.setBackground(new java.awt.Color(0, 0, 0, 0));

        // The title-bar close button disposes the dialog, just as the Close button does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        logoPanel.setBackground(new java.awt.Color(0, 0, 0));
        logoPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        logoLabel.setForeground(new java.awt.Color(255, 255, 255));
        logoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        try {
            logoLabel.setIcon(new javax.swing.ImageIcon(IconLoader.loadResource("resources/icons/Logo-For-Menu.png")));
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }

        javax.swing.GroupLayout logoPanelLayout = new javax.swing.GroupLayout(logoPanel);
        logoPanel.setLayout(logoPanelLayout);
        // The logo label is fixed at 257 px wide, and the gap after it absorbs any extra width,
        // keeping the logo at the left.
        logoPanelLayout.setHorizontalGroup(logoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(logoPanelLayout.createSequentialGroup().addComponent(
            logoLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 257, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(0, 0, Short.MAX_VALUE)));
        // The logo row prefers 49 px of height and may grow with the dialog.
        logoPanelLayout.setVerticalGroup(logoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(logoLabel, javax.swing.GroupLayout.DEFAULT_SIZE,
            49, Short.MAX_VALUE));

        closeButton.setText("Close");

        enterKeyButton.setText("Click to insert license key");

        javax.swing.GroupLayout buttonPanelLayout = new javax.swing.GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        // Close is fixed at 71 px on the left and the key button at 241 px on the right; the gap
        // between them stretches, so extra width goes to the middle.
        buttonPanelLayout.setHorizontalGroup(buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
            javax.swing.GroupLayout.Alignment.TRAILING,
            buttonPanelLayout.createSequentialGroup().addComponent(closeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 71, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(
                javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(enterKeyButton, javax.swing.GroupLayout.PREFERRED_SIZE,
                241, javax.swing.GroupLayout.PREFERRED_SIZE)));
        buttonPanelLayout.setVerticalGroup(buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
            buttonPanelLayout.createSequentialGroup().addGroup(buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(closeButton).addComponent(
                enterKeyButton)).addContainerGap()));

        licenseText.setBorder(null);
        licenseText.setEditable(false);

        javax.swing.GroupLayout textPanelLayout = new javax.swing.GroupLayout(textPanel);
        textPanel.setLayout(textPanelLayout);
        // The welcome text is 243 px wide and aligned to the trailing edge of its panel.
        textPanelLayout.setHorizontalGroup(textPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(licenseText, javax.swing.GroupLayout.Alignment.TRAILING,
            javax.swing.GroupLayout.PREFERRED_SIZE, 243, javax.swing.GroupLayout.PREFERRED_SIZE));
        // The text is 200 px tall after a default top gap; the bottom gap is at least 89 px and
        // stretches, which leaves the lower part of the image uncovered.
        textPanelLayout.setVerticalGroup(textPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
            textPanelLayout.createSequentialGroup().addContainerGap().addComponent(licenseText, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(89, Short.MAX_VALUE)));

        javax.swing.GroupLayout imagePanelLayout = new javax.swing.GroupLayout(imagePanel);
        imagePanel.setLayout(imagePanelLayout);
        // A leading gap of at least 250 px pushes the text panel to the right, so the left part of
        // the image stays uncovered.
        imagePanelLayout.setHorizontalGroup(imagePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
            javax.swing.GroupLayout.Alignment.TRAILING,
            imagePanelLayout.createSequentialGroup().addContainerGap(250, Short.MAX_VALUE).addComponent(textPanel, javax.swing.GroupLayout.PREFERRED_SIZE,
                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addContainerGap()));
        imagePanelLayout.setVerticalGroup(imagePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(textPanel, javax.swing.GroupLayout.DEFAULT_SIZE,
            javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(logoPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE,
                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(imagePanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(
                javax.swing.GroupLayout.Alignment.TRAILING,
                layout.createSequentialGroup().addContainerGap().addComponent(buttonPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()));
        // The vertical order is logo, image, then buttons, each at its preferred height, with
        // related-component spacing between them.
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
            layout.createSequentialGroup().addComponent(logoPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(
                javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(imagePanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(buttonPanel, javax.swing.GroupLayout.PREFERRED_SIZE,
                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)));

        // Sizes the dialog to the preferred sizes computed above; the constructor's
        // setLocationRelativeTo depends on this size.
        pack();
    }

    /**
     * All component fields are assigned only in initComponents and are read by the constructor's
     * listeners.
     */
    private javax.swing.JButton closeButton;
    private javax.swing.JButton enterKeyButton;
    private javax.swing.JEditorPane licenseText;
    private javax.swing.JLabel logoLabel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JPanel logoPanel;
    private javax.swing.JPanel textPanel;
    private javax.swing.JPanel imagePanel;
}
