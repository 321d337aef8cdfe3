/*
 * Provides a form with a title and two stacked password fields (new and repeat) laid out in nested
 * grid bags. The new field shows a warning icon while its text has a leading or trailing space. A
 * change to the repeat field, or any Caps Lock key press, rechecks both fields for Caps Lock. Caps
 * Lock is caught by a global key dispatcher that is registered only while the panel is displayed,
 * via addNotify and removeNotify. getPassword returns the repeated text only when both fields
 * match.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import velox.common.Utils;

/**
 * Acting as a KeyEventDispatcher lets the panel see Caps Lock presses whichever component has
 * focus.
 */
public class PasswordPanel extends JPanel implements KeyEventDispatcher {
    private final KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

    /**
     * Set to false as the last constructor step, so it is true only while the layout is being
     * built.
     */
    protected boolean initializing = true;

    public PasswordPanel(String message) {
        GridBagLayout gridBagLayout = new GridBagLayout();
        // The outer grid is a single 400x139 cell holding the inner form panel.
        gridBagLayout.columnWidths = new int[] { 400, 0 };
        gridBagLayout.rowHeights = new int[] { 139, 0 };
        gridBagLayout.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
        gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
        setLayout(gridBagLayout);

        JPanel panel = new JPanel();
        GridBagConstraints gbc_panel = new GridBagConstraints();
        gbc_panel.fill = GridBagConstraints.HORIZONTAL;
        gbc_panel.insets = new Insets(5, 5, 0, 0);
        gbc_panel.anchor = GridBagConstraints.NORTH;
        gbc_panel.gridx = 0;
        gbc_panel.gridy = 0;
        add(panel, gbc_panel);
        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[] { 0, 0, 0 };
        // Rows 2 and 4 (the fields) are 45 pixels high. Row 5 takes all the extra vertical weight,
        // and nothing is placed in it here, so it acts as a stretchable gap above the spacer in
        // row 6.
        gbl_panel.rowHeights = new int[] { 0, 0, 45, 0, 45, 0, 0, 0 };
        gbl_panel.columnWeights = new double[] { 1.0, 1.0, Double.MIN_VALUE };
        gbl_panel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE };
        panel.setLayout(gbl_panel);

        GridBagConstraints gbc_lblLoginToYour = new GridBagConstraints();
        gbc_lblLoginToYour.anchor = GridBagConstraints.WEST;
        gbc_lblLoginToYour.gridwidth = 2;
        gbc_lblLoginToYour.insets = new Insets(0, 0, 5, 0);
        gbc_lblLoginToYour.gridx = 0;
        gbc_lblLoginToYour.gridy = 0;
        titleLabel.setText(message);
        Utils.setFontSize(titleLabel, 16f);
        panel.add(titleLabel, gbc_lblLoginToYour);

        newLabel.setLabelFor(newField);
        GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
        gbc_lblNewLabel.gridwidth = 2;
        gbc_lblNewLabel.anchor = GridBagConstraints.NORTH;
        gbc_lblNewLabel.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblNewLabel.insets = new Insets(15, 0, 5, 0);
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 1;
        panel.add(newLabel, gbc_lblNewLabel);
        newLabel.setText("New password:");

        newField.setName("username-text-field");
        newField.setFocusable(true);

        Utils.setFontSize(this.newField.textField, 16f);
        // Only the space warning runs for the new field; the repeat field's callback, checkFields,
        // also covers Caps Lock for both fields.
        newField.addChangeCallback(() -> {
            updateSpaceWarning(newField);
        });

        newField.setIconTooltip("Password contains leading or trailing space. Are you sure?");
        GridBagConstraints gbc_usernameTextField = new GridBagConstraints();
        gbc_usernameTextField.gridwidth = 2;
        gbc_usernameTextField.fill = GridBagConstraints.BOTH;
        gbc_usernameTextField.insets = new Insets(0, 0, 5, 0);
        gbc_usernameTextField.gridx = 0;
        gbc_usernameTextField.gridy = 2;
        panel.add(newField, gbc_usernameTextField);

        GridBagConstraints gbc_lblRepeatNewPassword = new GridBagConstraints();
        gbc_lblRepeatNewPassword.gridwidth = 2;
        gbc_lblRepeatNewPassword.anchor = GridBagConstraints.NORTH;
        gbc_lblRepeatNewPassword.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblRepeatNewPassword.insets = new Insets(15, 0, 5, 0);
        gbc_lblRepeatNewPassword.gridx = 0;
        gbc_lblRepeatNewPassword.gridy = 3;
        panel.add(repeatLabel, gbc_lblRepeatNewPassword);
        repeatLabel.setText("Repeat new password:");
        repeatLabel.setLabelFor(repeatField);

        repeatField.setName("password-text-field");
        repeatField.addChangeCallback(this::checkFields);

        Utils.setFontSize(this.repeatField.textField, 16f);
        GridBagConstraints gbc_passwordTextField = new GridBagConstraints();
        gbc_passwordTextField.gridwidth = 2;
        gbc_passwordTextField.fill = GridBagConstraints.BOTH;
        gbc_passwordTextField.insets = new Insets(0, 0, 5, 0);
        gbc_passwordTextField.gridx = 0;
        gbc_passwordTextField.gridy = 4;
        panel.add(repeatField, gbc_passwordTextField);
        GridBagConstraints gbc_capsLockLabel = new GridBagConstraints();
        gbc_capsLockLabel.anchor = GridBagConstraints.NORTH;
        gbc_capsLockLabel.fill = GridBagConstraints.HORIZONTAL;
        gbc_capsLockLabel.gridwidth = 2;
        gbc_capsLockLabel.gridx = 0;
        gbc_capsLockLabel.gridy = 6;
        panel.add(spacerPanel, gbc_capsLockLabel);

        GroupLayout gl_spacerPanel = new GroupLayout(spacerPanel);
        spacerPanel.setLayout(gl_spacerPanel);
        gl_spacerPanel.setHorizontalGroup(gl_spacerPanel.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 0, Short.MAX_VALUE));
        gl_spacerPanel.setVerticalGroup(gl_spacerPanel.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 0, Short.MAX_VALUE));
        initializing = false;
    }

    @Override
    public void addNotify() {
        // The dispatcher is added when the panel joins a displayable hierarchy and removed in
        // removeNotify, so the focus manager drops its reference once the panel leaves.
        super.addNotify();
        manager.addKeyEventDispatcher(this);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        manager.removeKeyEventDispatcher(this);
    }

    private void updateSpaceWarning(IconTextFieldPanel field) {
        String text = field.getText();
        // The length guard keeps charAt off empty text; " abc" and "abc " give true, while "abc"
        // and "" give false.
        boolean hasSpace = text.length() > 0 && (text.charAt(0) == ' ' || text.charAt(text.length() - 1) == ' ');
        field.setIcon(hasSpace ? BookmapUiDefaults.warningIcon : null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Only KEY_PRESSED for Caps Lock triggers a recheck; returning false lets every event
        // continue through normal dispatch.
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            int keyCode = e.getKeyCode();
            if (keyCode == KeyEvent.VK_CAPS_LOCK) {
                checkFields();
            }
        }
        return false;
    }

    /**
     * Checks both password fields for CapsLock on (and warn user) or possible
     * leading/trailing spaces (and inform user)
     */
    protected void checkFields() {
        checkCapsLock(repeatField);
        checkCapsLock(newField);
    }

    protected void checkCapsLock(final IconTextFieldPanel atf) {
        // The Caps Lock warning takes precedence; when Caps Lock is off, the space tooltip is
        // restored and the icon is recomputed from the text.
        if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
            atf.setIconTooltip("Caps Lock is ON");
            atf.setIcon(BookmapUiDefaults.warningIcon);
        } else {
            atf.setIconTooltip("Entered text contains leading or trailing space. Are you sure?");
            updateSpaceWarning(atf);
        }
    }
    
    public String getPassword() {
	// Callers should check passwordsMatch first; a mismatch throws IllegalStateException instead
	// of returning a value.
	if (!passwordsMatch()) {
	    throw new IllegalStateException("Passwords do not math");
	}
	return repeatField.getText();
    }
    
    public boolean passwordsMatch() {
	// Objects.equals also compares null texts, and two empty fields count as matching.
	return Objects.equals(repeatField.getText(), newField.getText());
    }

    /**
     * Field initializers run before the constructor body, so these components already exist when
     * the constructor lays them out.
     */
    protected JLabel repeatLabel = new JLabel();
    protected JLabel newLabel = new JLabel();
    protected JPanel spacerPanel = new JPanel();
    protected IconTextFieldPanel repeatField = new IconTextFieldPanel(new JPasswordField());
    protected IconTextFieldPanel newField = new IconTextFieldPanel(new JPasswordField());
    private final JLabel titleLabel = new JLabel();
}
