/*
 * Three check boxes edit the JsColumnSettings of the given SettingsColumn directly, and a Close
 * button hides the dialog. Each check box starts from the current setting, writes its new state
 * back on every click, and then runs onChange so the caller can react at once. There is no apply
 * or undo step, so every change already made is kept when the dialog closes. The layout is a
 * single-column GridBag with one row per control.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import velox.config.beans.JsColumnSettings;

public class ConfigureNotesDialog extends BaseDialog {

  private final JPanel notesPanel = new JPanel();
  private Runnable onChange;
  private final SettingsColumn host;


  public ConfigureNotesDialog(Frame owner, SettingsColumn host, Runnable onChange) {
    super(owner, true);
    setTitle("Configure notes");
    this.onChange = onChange;
    this.host = host;
    // Closing from the window frame disposes the dialog; the Close button only hides it.
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    buildContent();
  }

  private void buildContent() {
    // Read once here; every listener below writes into this same settings object.
    JsColumnSettings settings = host.getSettings().getJsColumnSettings();
    getContentPane().setLayout(new BorderLayout());
    notesPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    getContentPane().add(notesPanel, BorderLayout.CENTER);
    GridBagLayout gbl_positionsPanel = new GridBagLayout();
    gbl_positionsPanel.columnWidths = new int[] { 0, 0 };
    // One height and weight per grid row plus a trailing empty row. Its MIN_VALUE weight takes any
    // extra vertical space, so the controls stay packed at the top.
    gbl_positionsPanel.rowHeights = new int[] { 0, 0, 0, 0, 0 };
    gbl_positionsPanel.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
    gbl_positionsPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
    notesPanel.setLayout(gbl_positionsPanel);

    JCheckBox minorPriceMapLevelsCheckBox = new JCheckBox("Show minor price map levels");
    minorPriceMapLevelsCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The setting is written first, so onChange sees the new value.
        settings.setShowMinor(minorPriceMapLevelsCheckBox.isSelected());
        onChange.run();
      }
    });
    // Selected after the listener is attached; setSelected fires no ActionEvent, so opening the
    // dialog does not run onChange.
    minorPriceMapLevelsCheckBox.setSelected(settings.isShowMinor());
    GridBagConstraints gbc_minorPriceMapLevelsCheckBox = new GridBagConstraints();
    gbc_minorPriceMapLevelsCheckBox.anchor = GridBagConstraints.LINE_START;
    // Five pixels below each check box; the button in the last row has none.
    gbc_minorPriceMapLevelsCheckBox.insets = new Insets(0, 0, 5, 0);
    gbc_minorPriceMapLevelsCheckBox.gridx = 0;
    gbc_minorPriceMapLevelsCheckBox.gridy = 0;
    notesPanel.add(minorPriceMapLevelsCheckBox, gbc_minorPriceMapLevelsCheckBox);

    JCheckBox showVarCheckBox = new JCheckBox("Show VAR");
    showVarCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        settings.setShowVar(showVarCheckBox.isSelected());
        onChange.run();
      }
    });
    showVarCheckBox.setSelected(settings.isShowVar());
    GridBagConstraints gbc_showVarCheckBox = new GridBagConstraints();
    gbc_showVarCheckBox.anchor = GridBagConstraints.LINE_START;
    gbc_showVarCheckBox.insets = new Insets(0, 0, 5, 0);
    gbc_showVarCheckBox.gridx = 0;
    gbc_showVarCheckBox.gridy = 1;
    notesPanel.add(showVarCheckBox, gbc_showVarCheckBox);

    JCheckBox showAdCheckBox = new JCheckBox("Show AD");
    showAdCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        settings.setShowAd(showAdCheckBox.isSelected());
        onChange.run();
      }
    });
    showAdCheckBox.setSelected(settings.isShowAd());
    GridBagConstraints gbc_showAdCheckBox = new GridBagConstraints();
    gbc_showAdCheckBox.insets = new Insets(0, 0, 5, 0);
    gbc_showAdCheckBox.anchor = GridBagConstraints.LINE_START;
    gbc_showAdCheckBox.gridx = 0;
    gbc_showAdCheckBox.gridy = 2;
    notesPanel.add(showAdCheckBox, gbc_showAdCheckBox);

    JButton cancelButton = new JButton("Close");
    GridBagConstraints gbc_cancelButton = new GridBagConstraints();
    gbc_cancelButton.anchor = GridBagConstraints.LINE_START;
    gbc_cancelButton.gridx = 0;
    gbc_cancelButton.gridy = 3;
    notesPanel.add(cancelButton, gbc_cancelButton);
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Only hides the dialog; the check boxes have already applied their setting changes.
        setVisible(false);
      }
    });
    cancelButton.setActionCommand("Cancel");

    // Sizes the dialog to the preferred size of the grid.
    pack();
  }
}
