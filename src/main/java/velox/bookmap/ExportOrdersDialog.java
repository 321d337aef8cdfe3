/*
 * Asks the user for an order-export format and a target file, then passes both to an
 * ExportHandler. buildUi lays out two radio buttons, preselected from OrdersExportSettings, that
 * write any new choice straight back to those settings, plus an Export button. The button and the
 * Enter key both run exportOrders. exportOrders reads the selected format, shows a save dialog,
 * confirms overwrites and hands the file to the handler, whose listener lets the handler hide and
 * dispose this dialog.
 */
package velox.bookmap;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import velox.api.layer1.common.Log;
import velox.config.beans.OrdersExportSettings;

public class ExportOrdersDialog extends BaseDialog {
    private final Frame parent;
    private final ExportHandler handler;
    private final String defaultPath;
    private JRadioButton bookmapButton;
    private JRadioButton plainTextButton;
    private JButton exportButton;
    /**
     * Shared settings object that the radio buttons change directly, so a newly chosen format
     * stays set even if no export follows.
     */
    private final OrdersExportSettings settings;

    public ExportOrdersDialog(Frame parent, ExportHandler handler, String defaultPath, OrdersExportSettings settings) {
        super(parent, true);
        this.parent = parent;
        this.handler = handler;
        this.defaultPath = defaultPath;
        this.settings = settings;

        setTitle("Export orders...");
        buildUi();
        pack();
        setResizable(false);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    private void buildUi() {
        getContentPane().setLayout(new GridBagLayout());


        JPanel checkBoxesPanel = new JPanel(new GridBagLayout());
        checkBoxesPanel.setBorder(new TitledLineBorder("File format", TitledLineBorder.DEFAULT_STYLE));

        ButtonGroup buttonGroup = new ButtonGroup();

        int checkBoxY = 0;
        bookmapButton = new JRadioButton(String.format("Marketscope format (.%s)", OrdersExportSettings.ExporOrderFormat.BOOKMAP.extension));
        bookmapButton.setName("export-order-bookmap-format-rb");
        GridBagConstraints bookmapFormatSelectorConstraint = new GridBagConstraints();
        bookmapFormatSelectorConstraint.insets = new Insets(5, 5, 5, 5);
        bookmapFormatSelectorConstraint.gridx = 0;
        bookmapFormatSelectorConstraint.gridy = checkBoxY++;
        bookmapFormatSelectorConstraint.weightx = 1;
        bookmapFormatSelectorConstraint.gridwidth = 1;
        bookmapFormatSelectorConstraint.fill = GridBagConstraints.HORIZONTAL;
        checkBoxesPanel.add(bookmapButton, bookmapFormatSelectorConstraint);

        bookmapButton.addActionListener(l -> settings.setExporOrderFormat(OrdersExportSettings.ExporOrderFormat.BOOKMAP));

        plainTextButton = new JRadioButton(String.format("Plain text. Stop orders are not saved. (.%s)", OrdersExportSettings.ExporOrderFormat.PLAINTEXT.extension));
        plainTextButton.setName("export-order-plain-text-rb");
        GridBagConstraints plainTextFormatSelectorConstraint = new GridBagConstraints();
        plainTextFormatSelectorConstraint.insets = new Insets(5, 5, 5, 5);
        plainTextFormatSelectorConstraint.gridx = 0;
        plainTextFormatSelectorConstraint.gridy = checkBoxY++;
        plainTextFormatSelectorConstraint.weightx = 1;
        plainTextFormatSelectorConstraint.gridwidth = 1;
        plainTextFormatSelectorConstraint.fill = GridBagConstraints.HORIZONTAL;
        checkBoxesPanel.add(plainTextButton, plainTextFormatSelectorConstraint);

        plainTextButton.addActionListener(l -> settings.setExporOrderFormat(OrdersExportSettings.ExporOrderFormat.PLAINTEXT));

        buttonGroup.add(bookmapButton);
        buttonGroup.add(plainTextButton);

        // The initial selection mirrors the stored format. Any value other than these two throws,
        // so each format needs its own radio button here.
        switch (settings.getExporOrderFormat()) {
            case BOOKMAP:
                bookmapButton.setSelected(true);
                break;
            case PLAINTEXT:
                plainTextButton.setSelected(true);
                break;
            default:
                throw new IllegalStateException("Unknown export format: " + settings.getExporOrderFormat());
        }

        int y = 0;
        GridBagConstraints checkBoxesPanelConstraint = new GridBagConstraints();
        checkBoxesPanelConstraint.insets = new Insets(5, 5, 5, 5);
        checkBoxesPanelConstraint.gridx = 0;
        checkBoxesPanelConstraint.gridy = y++;
        checkBoxesPanelConstraint.weightx = 1;
        checkBoxesPanelConstraint.gridwidth = 2;
        checkBoxesPanelConstraint.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(checkBoxesPanel, checkBoxesPanelConstraint);

        exportButton = new JButton("Export");
        exportButton.addActionListener(l -> exportOrders());

        GridBagConstraints buttonConstraint = new GridBagConstraints();
        buttonConstraint.insets = new Insets(5, 5, 5, 5);
        buttonConstraint.gridx = 0;
        buttonConstraint.gridy = y++;
        buttonConstraint.weightx = 0;
        buttonConstraint.gridwidth = 1;
        buttonConstraint.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(exportButton, buttonConstraint);
    }

    /**
     * Reads the format from the radio state; it matches the settings because each button also
     * writes the settings when clicked.
     */
    private void exportOrders() {
        OrdersExportSettings.ExporOrderFormat exporOrderFormat;
        if (bookmapButton.isSelected()) {
            exporOrderFormat = OrdersExportSettings.ExporOrderFormat.BOOKMAP;
        } else {
            exporOrderFormat = OrdersExportSettings.ExporOrderFormat.PLAINTEXT;
        }
        final String ext = "." + exporOrderFormat.extension;
        FileDialog fileDialog = new FileDialog(parent, "Export orders...", FileDialog.SAVE);
        fileDialog.setDirectory(defaultPath);
        // The file name field starts as '*' followed by the extension.
        fileDialog.setFile("*" + ext);
        fileDialog.setVisible(true);
        File file = null;
        String selectedFile = fileDialog.getFile();
        if (selectedFile != null) {
            // A name typed without the extension gets it appended, so 'orders' becomes 'orders.'
            // plus the format's extension. This happens before the existence check, so the
            // overwrite prompt sees the real target.
            if (!selectedFile.endsWith(ext)) {
                selectedFile += ext;
            }
            file = new File(fileDialog.getDirectory(), selectedFile);

            if (file.exists() && file.isFile()) {
                int option = JOptionPane.showConfirmDialog(parent,
                        "Orders file already exists.\nWould you like to overwrite it?",
                        "File already exists",
                        JOptionPane.YES_NO_OPTION);
                // 0 is YES_OPTION. Choosing No or closing the prompt returns and leaves this
                // dialog open for another try.
                if (option != 0) {
                    return;
                }
            }
        }
        // file is null only when the save dialog was cancelled, and the log line then prints
        // 'null'.
        if (file != null) {
            // Export is disabled before the hand-off, so another click or Enter press cannot start
            // a second export. The dialog closes only through the listener's close.
            exportButton.setEnabled(false);
            ExportOrdersParams exportOrdersParams = new ExportOrdersParams(exporOrderFormat);
            // This listener never reports cancellation; its close hides and disposes this dialog.
            handler.export(exportOrdersParams, new FeedExportDialog.ExportListener() {
                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public void close() {
                    setVisible(false);
                    dispose();
                }
            }, file);
        } else {
            Log.info("File " + file + " invalid");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Enter acts as an Export click and is consumed; doClick(0) fires the action with no
        // visible press delay. Once the button has been disabled by a hand-off, further Enter
        // presses do nothing.
        if (isEnterKeyPressed(e)) {
            exportButton.doClick(0);

            return true;
        }

        return super.dispatchKeyEvent(e);
    }

    /**
     * Value passed to ExportHandler.export that describes the chosen format.
     */
    public static class ExportOrdersParams {
        public OrdersExportSettings.ExporOrderFormat format;

        public ExportOrdersParams(OrdersExportSettings.ExporOrderFormat format) {
            this.format = format;
        }

        @Override
        public String toString() {
            return "ExportOrdersParams [exporOrderFormat=" + format + "]";
        }
    }

    /**
     * Receives the parameters, a listener that closes this dialog, and the confirmed target file,
     * which already ends with the format's extension.
     */
    public interface ExportHandler {
        void export(ExportOrdersParams exportOrdersParams, FeedExportDialog.ExportListener exportListener, File file);
    }
}
