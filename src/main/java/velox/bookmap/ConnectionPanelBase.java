/*
 * Builds the shared Swing form for a trading-platform login: instructions, a demo checkbox,
 * username and password fields, and an empty credentialsPanel that subclasses fill with
 * platform-specific inputs. Every edit goes through applyToConnection, which copies the widget
 * values into the TradingPlatformConnection passed in. The initializing flag blocks those writes
 * until construction ends. While the panel is displayable it is registered as a global key event
 * dispatcher, so a Caps Lock press anywhere re-runs validatePassword and refreshes the warning
 * icons. The subclasses here override validatePassword and applyToConnection and call the base
 * versions.
 */
package velox.bookmap;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import velox.common.Utils;
import velox.config.beans.tradingplatformconnections.TradingPlatformConnection;

/**
 * Base credentials panel for platform connection
 */
public class ConnectionPanelBase extends JPanel implements KeyEventDispatcher {
  /**
   * Fetched once, so the same manager is used to add and to remove this dispatcher.
   */
  private final KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

  public ConnectionPanelBase() {
    this("Test", new TradingPlatformConnection(), true);
  }

  protected final TradingPlatformConnection connection;

  /**
   * Starts true through its initializer, so callbacks fired while the constructor loads values do
   * not write back; the constructor sets it false last, and subclasses raise it again for their
   * own setup.
   */
  protected boolean initializing = true;

  public ConnectionPanelBase(String name, TradingPlatformConnection connection, boolean demoVisible) {
    // The widget fields declared at the end of the class are initialised before this body runs, so
    // they are usable here.
    this.connection = connection;
    
    // Toggling the checkbox writes the demo flag straight to the connection.
    demoCheckBox.addActionListener((ActionEvent e) -> applyToConnection());
    demoCheckBox.setVisible(demoVisible);
    GridBagLayout gridBagLayout = new GridBagLayout();
    // One fixed 400-pixel column holds the inner panel, anchored to the top with a 30-pixel top
    // and 20-pixel left inset.
    gridBagLayout.columnWidths = new int[] { 400, 0 };
    gridBagLayout.rowHeights = new int[] { 139, 0 };
    gridBagLayout.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
    gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
    this.setLayout(gridBagLayout);

    Container panel = new JPanel();
    GridBagConstraints gbc_panel = new GridBagConstraints();
    gbc_panel.fill = GridBagConstraints.HORIZONTAL;
    gbc_panel.insets = new Insets(30, 20, 0, 0);
    gbc_panel.anchor = GridBagConstraints.NORTH;
    gbc_panel.gridx = 0;
    gbc_panel.gridy = 0;
    this.add(panel, gbc_panel);
    GridBagLayout gbl_panel = new GridBagLayout();
    gbl_panel.columnWidths = new int[] { 0, 0, 0 };
    // Inner rows: 0 instructions, 1 demo checkbox, 2-3 username label and 45-pixel field, 4-5
    // password label and field, 6 an empty row with all the vertical weight, 7 the subclass
    // credentialsPanel.
    gbl_panel.rowHeights = new int[] { 0, 0, 0, 45, 0, 45, 0, 0, 0 };
    gbl_panel.columnWeights = new double[] { 1.0, 1.0, Double.MIN_VALUE };
    gbl_panel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE };
    panel.setLayout(gbl_panel);

    GridBagConstraints gbc_instructions = new GridBagConstraints();
    gbc_instructions.fill = GridBagConstraints.HORIZONTAL;
    gbc_instructions.gridwidth = 2;
    gbc_instructions.insets = new Insets(0, 0, 5, 0);
    gbc_instructions.gridx = 0;
    gbc_instructions.gridy = 0;
    // The read-only text area wraps, so a long platform name stays within the 400-pixel column.
    instructions.setText("Enter your " + name + " account credentials:");
    instructions.setEditable(false);
    instructions.setLineWrap(true);
    Utils.setFontSize(instructions, 16.0F);
    panel.add(instructions, gbc_instructions);

    demoCheckBox.setSelected(connection.isDemo());
    GridBagConstraints gbc_rdbtnNewRadioButton = new GridBagConstraints();
    gbc_rdbtnNewRadioButton.anchor = GridBagConstraints.NORTH;
    gbc_rdbtnNewRadioButton.fill = GridBagConstraints.HORIZONTAL;
    gbc_rdbtnNewRadioButton.insets = new Insets(20, 0, 5, 0);
    gbc_rdbtnNewRadioButton.gridwidth = 2;
    gbc_rdbtnNewRadioButton.gridx = 0;
    gbc_rdbtnNewRadioButton.gridy = 1;
    panel.add(demoCheckBox, gbc_rdbtnNewRadioButton);
    demoCheckBox.setText("This is a demo account");
    demoCheckBox.setName("demo-account-checkbox");

    usernameLabel.setLabelFor(usernameField);
    GridBagConstraints gbc_userNameLabel = new GridBagConstraints();
    gbc_userNameLabel.gridwidth = 2;
    gbc_userNameLabel.anchor = GridBagConstraints.NORTH;
    gbc_userNameLabel.fill = GridBagConstraints.HORIZONTAL;
    gbc_userNameLabel.insets = new Insets(15, 0, 5, 0);
    gbc_userNameLabel.gridx = 0;
    gbc_userNameLabel.gridy = 2;
    panel.add(usernameLabel, gbc_userNameLabel);
    usernameLabel.setText("Username:");

    usernameField.setText(connection.getCredentials().getUsername());
    usernameField.setName("username-text-field");
    usernameField.setFocusable(true);
    Utils.setFontSize(usernameField.textField, 16.0F);
    usernameField.addChangeCallback(() -> {
      checkWhitespace(usernameField);
      applyToConnection();
    });
    // checkWhitespace only shows or hides the icon, so this tooltip set once here explains that
    // warning.
    usernameField.setIconTooltip("Username contains leading or trailing space. Are you sure?");
    GridBagConstraints gbc_userNameTextField = new GridBagConstraints();
    gbc_userNameTextField.gridwidth = 2;
    gbc_userNameTextField.fill = GridBagConstraints.BOTH;
    gbc_userNameTextField.insets = new Insets(0, 0, 5, 0);
    gbc_userNameTextField.gridx = 0;
    gbc_userNameTextField.gridy = 3;
    panel.add(usernameField, gbc_userNameTextField);

    GridBagConstraints gbc_passwordLabel = new GridBagConstraints();
    gbc_passwordLabel.gridwidth = 2;
    gbc_passwordLabel.anchor = GridBagConstraints.NORTH;
    gbc_passwordLabel.fill = GridBagConstraints.HORIZONTAL;
    gbc_passwordLabel.insets = new Insets(15, 0, 5, 0);
    gbc_passwordLabel.gridx = 0;
    gbc_passwordLabel.gridy = 4;
    panel.add(passwordLabel, gbc_passwordLabel);
    passwordLabel.setText("Password:");
    passwordLabel.setLabelFor(passwordField);

    passwordField.setText(connection.getCredentials().getPassword());
    passwordField.setName("password-text-field");
    passwordField.addChangeCallback(() -> {
      validatePassword();
      applyToConnection();
    });
    
    // Cedro overrides validatePassword to check its own inputs, which are still null at this
    // point, so the initial check is skipped for it; CedroCredentialsPanel runs
    // validateTradingFields after building them.
    if(!(this instanceof CedroCredentialsPanel)) {
      validatePassword();
    }
    
    Utils.setFontSize(passwordField.textField, 16.0F);
    GridBagConstraints gbc_passwordTextField = new GridBagConstraints();
    gbc_passwordTextField.gridwidth = 2;
    gbc_passwordTextField.fill = GridBagConstraints.BOTH;
    gbc_passwordTextField.insets = new Insets(0, 0, 5, 0);
    gbc_passwordTextField.gridx = 0;
    gbc_passwordTextField.gridy = 5;
    panel.add(passwordField, gbc_passwordTextField);
    GridBagConstraints gbc_credentialsPanel = new GridBagConstraints();
    gbc_credentialsPanel.anchor = GridBagConstraints.NORTH;
    gbc_credentialsPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_credentialsPanel.gridwidth = 2;
    gbc_credentialsPanel.gridx = 0;
    gbc_credentialsPanel.gridy = 7;
    panel.add(credentialsPanel, gbc_credentialsPanel);

    // An empty placeholder layout; the Cedro and Gdax panels replace it with their own
    // GridBagLayout before adding components.
    GroupLayout gl_panel_1 = new GroupLayout(credentialsPanel);
    credentialsPanel.setLayout(gl_panel_1);
    gl_panel_1.setHorizontalGroup(
      gl_panel_1.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGap(0, 0, Short.MAX_VALUE)
    );
    gl_panel_1.setVerticalGroup(
      gl_panel_1.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGap(0, 0, Short.MAX_VALUE)
    );
    
    initializing = false;
  }
  
  @Override
  public void addNotify() {
    super.addNotify();
    
    // Registered only while the panel is displayable and removed in removeNotify, so a closed
    // panel stops receiving key events.
    focusManager.addKeyEventDispatcher(this);
  }
  
  @Override
  public void removeNotify() {
    super.removeNotify();
    
    focusManager.removeKeyEventDispatcher(this);
  }
  
  private void checkWhitespace(IconTextFieldPanel field) {
    String text = field.getText();
    // Flags a space at either end: " bob" or "bob " shows the warning, while "bob" and empty text
    // clear the icon. Only the space character counts, not tabs.
    boolean leadingFound = text.length() > 0 && (text.charAt(0) == ' ' || text.charAt(text.length() - 1) == ' ');
    field.setIcon(leadingFound ? BookmapUiDefaults.warningIcon : null);
  }
  
  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    // Returning false lets every key event continue to its normal target; the Caps Lock press only
    // triggers an icon refresh.
    if(e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_CAPS_LOCK) {
      validatePassword();
    }

    return false;
  }

  protected void validatePassword() {
    validateField(passwordField);    
  }

  protected void validateField(IconTextFieldPanel field) {
    Toolkit t = Toolkit.getDefaultToolkit();
    // Caps Lock takes precedence: when it is on, the field shows the Caps Lock warning whatever
    // its text; otherwise the whitespace check decides and its tooltip is restored.
    boolean caps = t.getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
    if(caps) {
      field.setIconTooltip("Caps Lock is ON");
      field.setIcon(BookmapUiDefaults.warningIcon);
    } else {
      field.setIconTooltip("Entered text contains leading or trailing space. Are you sure?");
      checkWhitespace(field);
    }
  }

  /**
   * These getters read the live widgets, not the connection.
   */
  public String getUsername() {
    return usernameField.getText();
  }
  
  public String getPassword() {
    return passwordField.getText();
  }
  
  public boolean isDemo() {
    return demoCheckBox.isSelected();
  }
  
  public void applyToConnection() {
    if(initializing) {
      return;
    }
    
    // Copies all three base values each time, whichever widget changed.
    connection.getCredentials().setUsername(getUsername());
    connection.getCredentials().setPassword(getPassword());
    connection.setDemo(isDemo());
  }
  
  public void setDemoLabel(String text) {
    demoCheckBox.setText(text);
  }

  protected JCheckBox demoCheckBox = new JCheckBox();

  protected JLabel passwordLabel = new JLabel();
  protected JLabel usernameLabel = new JLabel();
  protected JPanel credentialsPanel = new JPanel();
  
  protected IconTextFieldPanel passwordField = new IconTextFieldPanel(new JPasswordField());
  protected IconTextFieldPanel usernameField = new IconTextFieldPanel(new JTextField());
  
  private final JTextArea instructions = new JTextArea();
}
