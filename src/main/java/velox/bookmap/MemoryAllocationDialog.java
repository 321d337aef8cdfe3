/*
 * A modal dialog for choosing the JVM maximum heap, in MiB, with a slider. The slider starts at
 * the value read from the launcher options when that value is positive. Closing the dialog by any
 * route ends in dispose, which writes the slider value back to the launcher options. If the value
 * differs from the starting one, dispose shows a restart notice, with a warning for very high or
 * low values.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import velox.api.layer1.common.Log;

public class MemoryAllocationDialog extends BaseDialog {

   private final JPanel contentPanel = new JPanel();

   private JLabel allocationLabel;

   private JSlider heapSlider;
   /**
    * The launcher value read at construction. If it was zero or negative it stays that way, so any
    * slider value counts as a change and the restart notice always appears.
    */
   private int initialValue;

   public MemoryAllocationDialog(JFrame parent) {
      super(parent, true, true);

      setTitle("Memory allocation");
      setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      GridBagLayout gridBagLayout = new GridBagLayout();
      gridBagLayout.columnWidths = new int[] { 553, 0 };
      gridBagLayout.rowHeights = new int[] { 253, 0 };
      gridBagLayout.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
      gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
      getContentPane().setLayout(gridBagLayout);
      contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

      GridBagConstraints gbc_contentPanel = new GridBagConstraints();
      gbc_contentPanel.insets = new Insets(10, 10, 10, 10);
      gbc_contentPanel.anchor = GridBagConstraints.NORTHWEST;
      gbc_contentPanel.gridx = 0;
      gbc_contentPanel.gridy = 0;
      this.getContentPane().add(contentPanel, gbc_contentPanel);
      GridBagLayout gbl_contentPanel = new GridBagLayout();
      gbl_contentPanel.columnWidths = new int[] { 0, 0, 0 };
      gbl_contentPanel.rowHeights = new int[] { 0, 0, 0 };
      gbl_contentPanel.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
      gbl_contentPanel.rowWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
      contentPanel.setLayout(gbl_contentPanel);

      // Close button

      JButton btnOk = new JButton("Close");

      // Close hides the dialog and then disposes it; the dispose override is what stores the
      // value.
      btnOk.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            MemoryAllocationDialog.this.setVisible(false);
            MemoryAllocationDialog.this.dispose();
         }
      });

      {
         {
            {
               {
                  JPanel tcpInfoPanel = new JPanel();
                  tcpInfoPanel.setBorder(new TitledLineBorder("JVM memory limit", TitledLineBorder.DEFAULT_POSITION));
                  GridBagConstraints gbc_panel = new GridBagConstraints();
                  gbc_panel.gridwidth = 2;
                  gbc_panel.insets = new Insets(0, 0, 5, 0);
                  gbc_panel.fill = GridBagConstraints.BOTH;
                  gbc_panel.gridx = 0;
                  gbc_panel.gridy = 0;
                  contentPanel.add(tcpInfoPanel, gbc_panel);
                  GridBagLayout gbl_tcpInfoPanel = new GridBagLayout();
                  gbl_tcpInfoPanel.columnWidths = new int[] { 0, 0 };
                  gbl_tcpInfoPanel.rowHeights = new int[] { 0, 0, 0, 0 };
                  gbl_tcpInfoPanel.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
                  gbl_tcpInfoPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
                  tcpInfoPanel.setLayout(gbl_tcpInfoPanel);
                  {
                     JLabel tcpInfoLabel = new JLabel(
                           "<html><div style=\"width:400px;\">In certain conditions (when looking at a lot of data at once) setting this higher will increase performance and/or prevent out of memory errors.<br/>"
                                 + "Please note, that increasing it takes memory away from OS and other programs, which might negatively impact performance on computers where it's limited.<br/>"
                                 + "<br/>"
                                 + "Please also note, that Bookmap will typically use more than this value (typically about 400MiB more) "
                                 + "as it also keeps some data directly in native memory and has to run .NET VM in same process for some data sources.<br/>"
                                 + "<br/>"
                                 + "For those who want to know - it's JVM -Xmx parameter"
                                 + "</div></html>"

                     );
                     GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
                     gbc_lblNewLabel.insets = new Insets(5, 5, 5, 0);
                     gbc_lblNewLabel.fill = GridBagConstraints.HORIZONTAL;
                     gbc_lblNewLabel.gridx = 0;
                     gbc_lblNewLabel.gridy = 0;
                     tcpInfoPanel.add(tcpInfoLabel, gbc_lblNewLabel);
                  }
                  {
                     heapSlider = new JSlider();

                     heapSlider.addChangeListener(new ChangeListener() {

                        public void stateChanged(ChangeEvent e) {
                           updateAllocationLabel();

                        }
                     });

                     // Range 768 to 8192 MiB, labelled every 1024, snapping to the 512 minor
                     // ticks; setValue fires the change listener while the allocation label does
                     // not exist yet.
                     heapSlider.setMajorTickSpacing(1024);
                     heapSlider.setSnapToTicks(true);
                     heapSlider.setMinorTickSpacing(512);
                     heapSlider.setValue(1024);
                     heapSlider.setPaintTicks(true);
                     heapSlider.setPaintLabels(true);
                     heapSlider.setMaximum(8192);
                     heapSlider.setMinimum(768);

                     GridBagConstraints gbc_slider = new GridBagConstraints();
                     gbc_slider.insets = new Insets(0, 0, 5, 0);
                     gbc_slider.fill = GridBagConstraints.HORIZONTAL;
                     gbc_slider.gridx = 0;
                     gbc_slider.gridy = 1;
                     tcpInfoPanel.add(heapSlider, gbc_slider);
                  }
                  {
                     // Placeholder text that stays until a positive launcher value is loaded or
                     // the slider is moved.
                     allocationLabel = new JLabel("Allocation: unknown (running directly without a launcher?)");

                     GridBagConstraints gbc_lblTcpLocation = new GridBagConstraints();
                     gbc_lblTcpLocation.anchor = GridBagConstraints.WEST;
                     gbc_lblTcpLocation.insets = new Insets(5, 5, 5, 5);
                     gbc_lblTcpLocation.gridx = 0;
                     gbc_lblTcpLocation.gridy = 2;
                     tcpInfoPanel.add(allocationLabel, gbc_lblTcpLocation);
                  }
                  {
                     GridBagConstraints bagConstraintButtonOk = new GridBagConstraints();

                     bagConstraintButtonOk.gridx = 1;
                     bagConstraintButtonOk.gridy = 1;
                     // The Close button sits in column 1, row 1 of the content panel, below the
                     // info panel that spans both columns.
                     this.contentPanel.add(btnOk, bagConstraintButtonOk);
                  }
               }

            }
         }
      }

      {
         // Only a positive launcher value moves the slider and updates the label text.
         initialValue = LauncherOptions.getXmx();
         if (initialValue > 0) {
            heapSlider.setValue(initialValue);
            updateAllocationLabel();
         }
      }
      this.pack();

   }

   private void updateAllocationLabel() {
      // The null check matters because the slider fires change events during its setup, before the
      // label is created.
      if (allocationLabel != null) {
         allocationLabel.setText("Allocation: " + heapSlider.getValue() + "MiB of JVM heap");
      }
   }

   @Override
   public void dispose() {
      int value = heapSlider.getValue();
      LauncherOptions.setXmx(value);
      Log.info("Laucher options: settings xmx = " + value);
      if (initialValue != value) {
         JOptionPane.showMessageDialog(this, "Memory allocation settings were changed.\n"
               + ((value > 4096) ? "\n" + "The value you have selected (>4GiB) is very high.\n"
                     + "If you don't have enough RAM it might decrease performance.\n\n" : "")
               + ((value < 2048) ? "\n" + "The value you have selected (<2GiB) is low.\n"
                     + "It might not be sufficient to handle heavy use.\n\n" : "")
               + "Please restart Bookmap to apply.");
      }
      super.dispose();
   }
}
