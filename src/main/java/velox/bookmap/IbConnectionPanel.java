/*
 * Builds the form for the host, port and client ID of an IB connection and writes each value into
 * the given connection as the user edits it. The host is copied on every document change. The port
 * and client ID react to JFormattedTextField value changes, so they are written only when the text
 * is committed, such as on focus loss. Both numeric fields share one DecimalFormat without
 * grouping or fractions, and any value that does not parse as an int resets its field to 0.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import velox.common.Utils;
import velox.config.beans.tradingplatformconnections.TradingPlatformConnection;

public class IbConnectionPanel extends JPanel {
  private JTextField hostField;
  private JFormattedTextField portField;
  private JFormattedTextField clientIdField;

  public IbConnectionPanel(TradingPlatformConnection connection) {
    GridBagLayout gbl_panel_1 = new GridBagLayout();
    // Column 1 holds every component between 20-pixel margins; rows 1 to 7 carry the heading and
    // the label/field pairs below a 30-pixel top gap.
    gbl_panel_1.columnWidths = new int[] { 20, 0, 20, 0 };
    gbl_panel_1.rowHeights = new int[] { 30, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    gbl_panel_1.columnWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
    gbl_panel_1.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
    this.setLayout(gbl_panel_1);

    JLabel updateInstructions = new JLabel("Enter your IB connection details:");
    GridBagConstraints gbc_updateInstructions = new GridBagConstraints();
    gbc_updateInstructions.anchor = GridBagConstraints.WEST;
    gbc_updateInstructions.insets = new Insets(0, 0, 5, 5);
    gbc_updateInstructions.gridx = 1;
    gbc_updateInstructions.gridy = 1;
    this.add(updateInstructions, gbc_updateInstructions);
    Utils.setFontSize(updateInstructions, 16.0F);
    
    JLabel l2 = new JLabel("Host name/IP address:");
    GridBagConstraints gbc_l2 = new GridBagConstraints();
    gbc_l2.anchor = GridBagConstraints.WEST;
    gbc_l2.insets = new Insets(20, 0, 5, 5);
    gbc_l2.gridx = 1;
    gbc_l2.gridy = 2;
    this.add(l2, gbc_l2);
    
    hostField = new JTextField();
    hostField.setText(connection.getIbHost());
    GridBagConstraints gbc_hostField = new GridBagConstraints();
    gbc_hostField.insets = new Insets(0, 0, 5, 5);
    gbc_hostField.fill = GridBagConstraints.HORIZONTAL;
    gbc_hostField.gridx = 1;
    gbc_hostField.gridy = 3;
    this.add(hostField, gbc_hostField);
    hostField.setColumns(10);
    Utils.setFontSize(hostField, 16.0F);
    
    // Each insert, removal or attribute change copies the full text, so the connection follows the
    // field keystroke by keystroke.
    hostField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void removeUpdate(DocumentEvent e) {
        connection.setIbHost(hostField.getText());
      }
      
      @Override
      public void insertUpdate(DocumentEvent e) {
        connection.setIbHost(hostField.getText());
      }
      
      @Override
      public void changedUpdate(DocumentEvent e) {
        connection.setIbHost(hostField.getText());
      }
    });
    
    JLabel l3 = new JLabel("Port:");
    GridBagConstraints gbc_l3 = new GridBagConstraints();
    gbc_l3.anchor = GridBagConstraints.WEST;
    gbc_l3.insets = new Insets(15, 0, 5, 5);
    gbc_l3.gridx = 1;
    gbc_l3.gridy = 4;
    this.add(l3, gbc_l3);
    
    // Without grouping, a value such as 1234 prints with no separators, so its toString feeds
    // straight into Integer.parseInt.
    NumberFormat format = new DecimalFormat();
    format.setGroupingUsed(false);
    format.setMaximumFractionDigits(0);
    portField = new JFormattedTextField(format);
    // The value is set before the listener is registered, so loading the stored port does not
    // write it back.
    portField.setValue(connection.getIbPort());
    portField.setColumns(10);
    GridBagConstraints gbc_portField = new GridBagConstraints();
    gbc_portField.insets = new Insets(0, 0, 5, 5);
    gbc_portField.fill = GridBagConstraints.HORIZONTAL;
    gbc_portField.gridx = 1;
    gbc_portField.gridy = 5;
    this.add(portField, gbc_portField);
    Utils.setFontSize(portField, 16.0F);
    
    portField.addPropertyChangeListener("value", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // The committed value is turned into text and parsed as an int: "1234" stores 1234, while
        // "1.5" or a number beyond int range fails and resets the field to 0. That setValue fires
        // this listener again with 0, which parses and stores 0.
        String s = (evt.getNewValue() != null) ? evt.getNewValue().toString() : "";
        try {
          Integer port = Integer.parseInt(s);
          connection.setIbPort(port);
        } catch(NumberFormatException e) {
          portField.setValue(0);
        }
      }      
    });
    
    JLabel l4 = new JLabel("Client ID:");
    GridBagConstraints gbc_l4 = new GridBagConstraints();
    gbc_l4.anchor = GridBagConstraints.WEST;
    gbc_l4.insets = new Insets(15, 0, 5, 5);
    gbc_l4.gridx = 1;
    gbc_l4.gridy = 6;
    this.add(l4, gbc_l4);
    
    clientIdField = new JFormattedTextField(format);
    // Uses the same format and reset-to-0 handling as the port field, and is likewise filled
    // before its listener is added.
    clientIdField.setValue(connection.getIbConnectionId());
    clientIdField.setColumns(10);
    GridBagConstraints gbc_clientIdField = new GridBagConstraints();
    gbc_clientIdField.insets = new Insets(0, 0, 5, 5);
    gbc_clientIdField.fill = GridBagConstraints.HORIZONTAL;
    gbc_clientIdField.gridx = 1;
    gbc_clientIdField.gridy = 7;
    this.add(clientIdField, gbc_clientIdField);
    Utils.setFontSize(clientIdField, 16.0F);
    
    clientIdField.addPropertyChangeListener("value", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // A null value becomes an empty string, which fails to parse and resets the client ID to
        // 0; the repeated event then stores 0.
        String s = (evt.getNewValue() != null) ? evt.getNewValue().toString() : "";
        try {
          Integer id = Integer.parseInt(s);
          connection.setIbConnectionId(id);
        } catch(NumberFormatException e) {
          clientIdField.setValue(0);
        }
      }      
    });
  }
}
