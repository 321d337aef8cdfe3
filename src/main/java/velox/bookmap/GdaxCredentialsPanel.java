/*
 * Reuses the base username and password fields as key and passphrase, adds a secret field in
 * credentialsPanel, and relabels the demo checkbox so it enables or disables all three inputs.
 * Document listeners push every edit to the connection through applyToConnection, which also
 * stores the secret. When FeatureFlags.allowCryptoTrading is off, the checkbox and fields stay
 * disabled.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import velox.config.beans.tradingplatformconnections.TradingPlatformConnection;

public class GdaxCredentialsPanel extends ConnectionPanelBase {
  protected JTextField secretField;

  /**
   * Create the panel.
   */
  public GdaxCredentialsPanel(String productName, TradingPlatformConnection connection, boolean showDemoFlag) {
    super(productName, connection, showDemoFlag);
    
    initializing = true;

    // Only rows 0 and 1 are filled: the secret label and the field below it, which reuses and
    // adjusts the same constraints object.
    GridBagLayout gbl_local = new GridBagLayout();
    gbl_local.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0 };
    gbl_local.rowHeights = new int[] { 0, 45, 0, 45, 0 };
    gbl_local.columnWidths = new int[] { 0 };
    gbl_local.columnWeights = new double[] { 1.0 };
    credentialsPanel.setLayout(gbl_local);

    GridBagConstraints gbc;
    
    gbc = new GridBagConstraints();
    JLabel l = new JLabel("Secret(CB-ACCESS-SECRET):");
    gbc.insets = new Insets(15, 0, 5, 0);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx = 0;
    gbc.gridy = 0;
    credentialsPanel.add(l, gbc);

    secretField = new JTextField();
    gbc.insets = new Insets(0, 0, 5, 0);
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridy++;
    credentialsPanel.add(secretField, gbc);
    
    passwordLabel.setText("Passphrase(CB-ACCESS-PASSPHRASE):");
    usernameLabel.setText("Key(CB-ACCESS-KEY):");
    
    secretField.setText(connection.getGdaxSecret());

    DocumentListener documentListener = new DocumentListener() {
      @Override
      public void removeUpdate(DocumentEvent e) {
        applyToConnection();
      }
      
      @Override
      public void insertUpdate(DocumentEvent e) {
        applyToConnection();
      }
      
      @Override
      public void changedUpdate(DocumentEvent e) {
        applyToConnection();
      }
    };
    
    usernameField.textField.getDocument().addDocumentListener(documentListener);
    passwordField.textField.getDocument().addDocumentListener(documentListener);
    secretField.getDocument().addDocumentListener(documentListener);
    
    // The inputs start enabled only when the stored demo flag is set, matching the checkbox that
    // the base constructor selected from the same flag.
    usernameField.setEnabled(connection.isDemo());
    passwordField.setEnabled(connection.isDemo());
    secretField.setEnabled(connection.isDemo());
    setDemoLabel("Enable trading (requires credentials)");
    
    // With the flag off, everything is disabled and unchecked; the change listener below is added
    // afterwards, so it does not undo these settings.
    if(!FeatureFlags.allowCryptoTrading) {
      demoCheckBox.setEnabled(false);
      demoCheckBox.setSelected(false);
      usernameField.setEnabled(false);
      passwordField.setEnabled(false);
      secretField.setEnabled(false);
    }

    demoCheckBox.addChangeListener((e) -> {
      usernameField.setEnabled(demoCheckBox.isSelected());
      passwordField.setEnabled(demoCheckBox.isSelected());
      secretField.setEnabled(demoCheckBox.isSelected());
    });
    
    initializing = false;
  }

  @Override
  public void applyToConnection() {
    // The base call stores key, passphrase and demo flag; the secret is then stored only outside
    // initialization, so loading the secret text above writes nothing.
    super.applyToConnection();
    if(initializing) {
      return;
    }
    connection.setGdaxProperties(secretField.getText());
  }
}
