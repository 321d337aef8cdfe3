/*
 * Extends the base credentials form with three optional trading inputs (trading username, trading
 * password and account number) placed in the base class's credentialsPanel. Each input writes
 * straight back to the shared connection on every change. The base constructor runs first and
 * clears initializing, so this constructor raises it again while it builds and fills the fields,
 * and lowers it only at the end. Each change runs validateTradingFields, which refreshes the icons
 * on all three inputs and warns when only some are filled. It then runs applyToConnection, which
 * parses the account number and hands off to the base for the main credentials.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import velox.common.Utils;
import velox.config.beans.tradingplatformconnections.TradingPlatformConnection;

public class CedroCredentialsPanel extends ConnectionPanelBase {

  /**
   * All three are still null while the base constructor runs, which validatePassword has to
   * tolerate.
   */
  private final IconTextFieldPanel tradingUsernameField;
  private final IconTextFieldPanel tradingPasswordField;
  private final IconTextFieldPanel accountIdField;

  public CedroCredentialsPanel() {
    this(new TradingPlatformConnection());
  }

  /**
   * Create the panel.
   */
  public CedroCredentialsPanel(TradingPlatformConnection connection) {
    super("Cedro", connection, false);
    
    initializing = true;

    // Labels sit at rows 0, 2 and 4 and their fields at rows 1, 3 and 5, each field row 45 pixels
    // tall.
    GridBagLayout gbl_local = new GridBagLayout();
    gbl_local.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0 };
    gbl_local.rowHeights = new int[] { 0, 45, 0, 45, 0, 45 };
    gbl_local.columnWidths = new int[] { 0 };
    gbl_local.columnWeights = new double[] { 1.0 };
    credentialsPanel.setLayout(gbl_local);

    tradingUsernameField = new IconTextFieldPanel(new JTextField());
    tradingUsernameField.addChangeCallback(() -> {
      validateTradingFields();
      applyToConnection();
    });
    
    Utils.setFontSize(tradingUsernameField, 16.0F);

    JLabel l = new JLabel("Trading username (optional):");
    GridBagConstraints usernameLabelConstraints = new GridBagConstraints();
    usernameLabelConstraints.anchor = GridBagConstraints.WEST;
    usernameLabelConstraints.insets = new Insets(15, 0, 5, 0);
    usernameLabelConstraints.gridx = 0;
    usernameLabelConstraints.gridy = 0;
    credentialsPanel.add(l, usernameLabelConstraints);
    GridBagConstraints usernameFieldConstraints = new GridBagConstraints();
    usernameFieldConstraints.insets = new Insets(0, 0, 5, 0);
    usernameFieldConstraints.fill = GridBagConstraints.BOTH;
    usernameFieldConstraints.gridx = 0;
    usernameFieldConstraints.gridy = 1;
    credentialsPanel.add(tradingUsernameField, usernameFieldConstraints);
    
    JLabel l2 = new JLabel("Trading password (optional):");
    GridBagConstraints passwordLabelConstraints = new GridBagConstraints();
    passwordLabelConstraints.anchor = GridBagConstraints.WEST;
    passwordLabelConstraints.insets = new Insets(15, 0, 5, 0);
    passwordLabelConstraints.gridx = 0;
    passwordLabelConstraints.gridy = 2;
    credentialsPanel.add(l2, passwordLabelConstraints);

    tradingPasswordField = new IconTextFieldPanel(new JPasswordField());
    tradingPasswordField.addChangeCallback(() -> {
      validateTradingFields();
      applyToConnection();
    });
    
    Utils.setFontSize(tradingPasswordField, 16.0F);

    GridBagConstraints passwordFieldConstraints = new GridBagConstraints();
    passwordFieldConstraints.insets = new Insets(0, 0, 5, 0);
    passwordFieldConstraints.fill = GridBagConstraints.BOTH;
    passwordFieldConstraints.gridx = 0;
    passwordFieldConstraints.gridy = 3;
    credentialsPanel.add(tradingPasswordField, passwordFieldConstraints);

    JLabel l3 = new JLabel("Account number (optional):");
    GridBagConstraints accountIdLabelConstraints = new GridBagConstraints();
    accountIdLabelConstraints.anchor = GridBagConstraints.WEST;
    accountIdLabelConstraints.insets = new Insets(15, 0, 5, 0);
    accountIdLabelConstraints.gridx = 0;
    accountIdLabelConstraints.gridy = 4;
    credentialsPanel.add(l3, accountIdLabelConstraints);

    accountIdField = new IconTextFieldPanel(new JTextField());
    accountIdField.addChangeCallback(() -> {
      validateTradingFields();
      applyToConnection();
    });
    
    Utils.setFontSize(accountIdField, 16.0F);

    GridBagConstraints accountIdFieldConstraints = new GridBagConstraints();
    accountIdFieldConstraints.insets = new Insets(0, 0, 5, 0);
    accountIdFieldConstraints.fill = GridBagConstraints.BOTH;
    accountIdFieldConstraints.gridx = 0;
    accountIdFieldConstraints.gridy = 5;
    credentialsPanel.add(accountIdField, accountIdFieldConstraints);

    tradingUsernameField.setText(connection.getTradingCredentials().getUsername());
    tradingPasswordField.setText(connection.getTradingCredentials().getPassword());
    // An account id of 0 is shown as an empty box, and applyToConnection turns an empty box back
    // into 0, so the two round-trip; e.g. 5521 shows as "5521" and is stored again as 5521.
    accountIdField.setText(connection.getAccountId() == 0 ? "" : "" + connection.getAccountId());
    // Called explicitly so the icons match the loaded values before initializing is cleared.
    validateTradingFields();
    
    initializing = false;
  }
  
  @Override
  protected void validatePassword() {
    // The base class calls this on every Caps Lock press and on password edits, so the trading
    // inputs get the same Caps Lock and whitespace icons as the main password.
    super.validatePassword();
    
    // Fields are still null while the base constructor runs
    if(tradingPasswordField != null) {
      validateField(tradingPasswordField);
    }

    if(tradingUsernameField != null) {
      validateField(tradingUsernameField);
    }

    if(accountIdField != null) {
      validateField(accountIdField);
    }
  }

  private void validateTradingFields() {
    // Resets each input's icon and tooltip from the Caps Lock and whitespace checks first, so the
    // mismatch warning below is applied on top and wins.
    validatePassword();
    
    boolean u = tradingUsernameField.getText().isEmpty();
    boolean p = tradingPasswordField.getText().isEmpty();
    boolean i = accountIdField.getText().isEmpty();
    // Valid only when all three are empty or all three are filled; e.g. username "a" with an empty
    // password and account gives u=false and p=true, so ok is false and every trading input gets
    // the warning.
    boolean ok = u == p && p == i;
    for(IconTextFieldPanel f : new IconTextFieldPanel[] { tradingUsernameField, tradingPasswordField, accountIdField }) {
      if(!ok) {
        f.setIconTooltip("<html>Trading fields define trading account<br/>You have to either fill all fields or leave all fields empty</html>");
        f.setIcon(BookmapUiDefaults.warningIcon);
      }
    }
  }

  @Override
  public void applyToConnection() {
    // Skips writes while either constructor is still filling the inputs.
    if(initializing) {
      return;
    }
    
    // The text is trimmed, so " 42 " stores 42 and "" stores 0; "4x" marks the field with the
    // error icon and still stores 0.
    int id = 0;
    try {
      String text = accountIdField.getText().trim();
      if(!text.isEmpty()) {
        id = Integer.parseInt(text);
      }
    } catch(NumberFormatException ex) {
      accountIdField.setIcon(BookmapUiDefaults.errorIcon);
      accountIdField.setIconTooltip("This value should be a number");
    }
    
    connection.setAccountId(id);
    
    connection.getTradingCredentials().setUsername(tradingUsernameField.getText());
    connection.getTradingCredentials().setPassword(tradingPasswordField.getText());
    
    // The base then writes the main username, password and demo flag behind its own initializing
    // guard.
    super.applyToConnection();
  }
}
