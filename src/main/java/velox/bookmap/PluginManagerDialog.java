/*
 * Shows a modal Swing dialog with installed plugins, each with a possible update, and plugins
 * available to install. The constructor builds the layout with "Loading..." placeholders and
 * starts a background thread. That thread fetches and filters the catalogue off the event thread,
 * then passes the result to populateLists through invokeLater. Remove actions only stage a change
 * in the shared PluginStore. Install and update actions download on a worker thread while a modal
 * progress dialog blocks, and closing that dialog interrupts the download. All widget changes are
 * posted back to the event dispatch thread.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.tuple.Pair;

import velox.api.layer1.common.Log;
import velox.api.layer1.plugins.PluginInfo;

public class PluginManagerDialog extends BaseDialog {

    /**
     * Kept so the progress dialog in installPlugin gets a parent frame.
     */
    private final Frame owner;
    /**
     * Both content panels start with a placeholder, and populateLists clears and refills them.
     */
    private JPanel installedPanel;
    private JPanel availablePanel;

    public PluginManagerDialog(Frame owner) {
        super(owner, true, true);
        this.owner = owner;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Marketscope plugins manager");

        setBounds(100, 100, 700, 500);
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] {0, 0};
        gridBagLayout.rowHeights = new int[] {0, 0, 0};
        gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
        // Row 0, the tabs, takes all extra height. Row 1, the button bar, keeps its preferred
        // height.
        gridBagLayout.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
        getContentPane().setLayout(gridBagLayout);

        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
        gbc_tabbedPane.insets = new Insets(0, 0, 5, 0);
        gbc_tabbedPane.fill = GridBagConstraints.BOTH;
        gbc_tabbedPane.gridx = 0;
        gbc_tabbedPane.gridy = 0;
        getContentPane().add(tabbedPane, gbc_tabbedPane);

        {
            JPanel panel = new JPanel();
            tabbedPane.addTab("Marketscope Connect (L0)", null, panel, null);
            GridBagLayout gbl_panel = new GridBagLayout();
            gbl_panel.columnWidths = new int[]{0, 0};
            gbl_panel.rowHeights = new int[]{0, 0};
            gbl_panel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
            gbl_panel.rowWeights = new double[]{1.0, Double.MIN_VALUE};
            panel.setLayout(gbl_panel);

            JScrollPane scrollPane = new JScrollPane();
            GridBagConstraints gbc_scrollPane = new GridBagConstraints();
            gbc_scrollPane.fill = GridBagConstraints.BOTH;
            gbc_scrollPane.gridx = 0;
            gbc_scrollPane.gridy = 0;
            panel.add(scrollPane, gbc_scrollPane);

            {
                JPanel panel_1 = new JPanel();
                scrollPane.setViewportView(panel_1);
                GridBagLayout gbl_panel_1 = new GridBagLayout();
                gbl_panel_1.columnWidths = new int[]{0, 0};
                gbl_panel_1.rowHeights = new int[]{0, 0, 0};
                gbl_panel_1.columnWeights = new double[]{1.0, Double.MIN_VALUE};
                // Both row weights are zero, so the Installed and Available sections stack at the
                // top of the scroll view and do not stretch.
                gbl_panel_1.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
                panel_1.setLayout(gbl_panel_1);

                installedPanel = new JPanel();
                installedPanel.setBorder(new TitledLineBorder("Installed", TitledLineBorder.DEFAULT_STYLE));
                GridBagConstraints gbc_installedPanel = new GridBagConstraints();
                gbc_installedPanel.insets = new Insets(0, 0, 5, 0);
                gbc_installedPanel.fill = GridBagConstraints.BOTH;
                gbc_installedPanel.gridx = 0;
                gbc_installedPanel.gridy = 0;
                panel_1.add(installedPanel, gbc_installedPanel);

                {
                    GridBagLayout installedPanelLayout = new GridBagLayout();
                    installedPanelLayout.columnWidths = new int[]{0, 0};
                    installedPanelLayout.rowHeights = new int[]{0, 0};
                    installedPanelLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
                    installedPanelLayout.rowWeights = new double[]{1.0, Double.MIN_VALUE};
                    installedPanel.setLayout(installedPanelLayout);
                    // Shown until the background load replaces the panel contents.
                    PlaceholderLabel placeholderLabel = new PlaceholderLabel("Loading...");
                    GridBagConstraints pc = new GridBagConstraints();
                    pc.fill = GridBagConstraints.BOTH;
                    pc.gridx = 0;
                    pc.gridy = 0;
                    installedPanel.add(placeholderLabel, pc);
                }

                availablePanel = new JPanel();
                availablePanel.setBorder(new TitledLineBorder("Available for install", TitledLineBorder.DEFAULT_STYLE));
                GridBagConstraints gbc_availablePanel = new GridBagConstraints();
                gbc_availablePanel.fill = GridBagConstraints.BOTH;
                gbc_availablePanel.gridx = 0;
                gbc_availablePanel.gridy = 1;
                panel_1.add(availablePanel, gbc_availablePanel);
                {
                    GridBagLayout availablePanelLayout = new GridBagLayout();
                    availablePanelLayout.columnWidths = new int[] {0, 0};
                    availablePanelLayout.rowHeights = new int[] {0, 0};
                    availablePanelLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
                    availablePanelLayout.rowWeights = new double[]{1.0, Double.MIN_VALUE};
                    availablePanel.setLayout(availablePanelLayout);
                    PlaceholderLabel placeholderLabel = new PlaceholderLabel("Loading...");
                    GridBagConstraints pc = new GridBagConstraints();
                    pc.fill = GridBagConstraints.BOTH;
                    pc.gridx = 0;
                    pc.gridy = 0;
                    availablePanel.add(placeholderLabel, pc);
                }
            }
        }

        {
            JPanel panel = new JPanel();
            GridBagConstraints gbc_panel = new GridBagConstraints();
            gbc_panel.fill = GridBagConstraints.BOTH;
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 1;
            getContentPane().add(panel, gbc_panel);
            GridBagLayout gridBagLayout1 = new GridBagLayout();
            gridBagLayout1.columnWidths = new int[]{182, 0, 0};
            gridBagLayout1.rowHeights = new int[]{23, 0};
            // Column 0 takes all extra width, which pushes the OK button in column 1 to the right
            // edge.
            gridBagLayout1.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
            gridBagLayout1.rowWeights = new double[]{0.0, Double.MIN_VALUE};
            panel.setLayout(gridBagLayout1);
            JButton btnOk = new JButton("OK");
            btnOk.addActionListener(ae -> closeDialog());
            GridBagConstraints gbc_btnOk = new GridBagConstraints();
            gbc_btnOk.insets = new Insets(0, 0, 5, 5);
            gbc_btnOk.anchor = GridBagConstraints.NORTHWEST;
            gbc_btnOk.gridx = 1;
            gbc_btnOk.gridy = 0;
            panel.add(btnOk, gbc_btnOk);
        }

        // The catalogue fetch does network I/O, so it runs on its own thread. The constructor
        // returns before any data arrives.
        new Thread(() -> loadPluginsList(), "load plugins list").start();
    }

    /**
     * Hiding and disposing the dialog ends the modal block in PluginStore.showManager, so the code
     * after its setVisible call runs. This is called from the OK button and from the load-failure
     * path.
     */
    private void closeDialog() {
        TimerFactory.checkEdt();
        setVisible(false);
        dispose();
    }

    private void loadPluginsList() {

        try {
            // The order matters. Compatibility filtering comes first, then one newest entry per
            // name, so update offers only point at versions this application can run.
            List<PluginInfo> plugins = PluginCatalog.fetchPluginList();
            plugins = PluginCatalog.filterCompatible(plugins);
            plugins = PluginCatalog.keepLatestPerName(plugins);

            // An unmodifiable view of the store's live list, read here from the background thread.
            List<PluginInfo> installedPlugins = PluginCatalog.getPluginStore().getInstalledPlugins();

            List<PluginInfo> available = PluginCatalog.excludeInstalled(plugins, installedPlugins);
            // Pairs against the full filtered catalogue rather than available, because available
            // has already dropped every name that is installed.
            List<Pair<PluginInfo, PluginInfo>> installed = PluginCatalog.pairWithInstalled(installedPlugins, plugins);

            SwingUtilities.invokeLater(
                    () -> populateLists(installed, available)
            );
        } catch (IOException e) {
            Log.warn("Failed to load plugins list", e);
            // The user sees the warning first, then the dialog closes, so no "Loading..." panel is
            // left behind.
            SwingUtilities.invokeLater(() -> {
               JOptionPane.showMessageDialog(this, "Failed to load", "Failed to get plugins list", JOptionPane.WARNING_MESSAGE);
               closeDialog();
            });
        }
    }

    /**
     * Rebuilds both panels from scratch on the event thread. Each row is placed at gridy equal to
     * its index. Each callback captures the PluginInfo of its own row.
     */
    private void populateLists(List<Pair<PluginInfo, PluginInfo>> installed, List<PluginInfo> available) {
        TimerFactory.checkEdt();
        installedPanel.removeAll();
        availablePanel.removeAll();
        for (int i = 0; i < installed.size(); i++) {
            Pair<PluginInfo, PluginInfo> pp = installed.get(i);
            PluginInfo pi = pp.getLeft();
            PluginInfo avi = pp.getRight();
            // A null newVersion and a null onUpdate both mean no newer compatible version exists
            // for this plugin.
            String newVersion = avi == null ? null : avi.getVersion();
            Consumer<UpdateActionPanel> onRemove = p -> removePlugin(p, pi);
            // Passing the installed info makes installPlugin stage an update, which removes the
            // old files and installs the new ones, not a plain install.
            Consumer<UpdateActionPanel> onUpdate = avi == null ? null : p -> installPlugin(p, pi, avi);
            UpdateActionPanel p = new UpdateActionPanel(pi.getName(), pi.getVersion(), newVersion, null, onRemove, onUpdate);
            addPluginRow(i, installedPanel, p);
        }
        // Added with default constraints, so the message fills the single cell of the emptied
        // panel.
        if (installed.isEmpty()) {
            installedPanel.add(new PlaceholderLabel("No plugins installed"));
        }
        for (int i = 0; i < available.size(); i++) {
            PluginInfo pi = available.get(i);
            Consumer<UpdateActionPanel> onInstall = p -> installPlugin(p, null, pi);
            // For available rows, the install callback is the only action. The remove and update
            // slots are null.
            UpdateActionPanel p = new UpdateActionPanel(pi.getName(), pi.getVersion(), null, onInstall, null, null);
            addPluginRow(i, availablePanel, p);
        }

        if (available.isEmpty()) {
            availablePanel.add(new PlaceholderLabel("You have installed all available plugins"));
        }

        // The panels changed after the dialog was laid out, so layout and painting must be redone
        // to show the new rows.
        revalidate();
        repaint();
    }

    private void addPluginRow(int i, JPanel panel,
                              UpdateActionPanel p) {
        GridBagConstraints gbc1 = new GridBagConstraints();
        // Each row is one full-width grid cell, in the order of the input list.
        gbc1.gridy = i; gbc1.gridx = 0;
        gbc1.weightx = 1;
        gbc1.fill = GridBagConstraints.BOTH;
        panel.add(p, gbc1);
    }

    /**
     * Only writes a removal marker. The files are deleted the next time
     * PluginStore.applyPendingChanges runs.
     */
    private void removePlugin(UpdateActionPanel p, PluginInfo pi) {
        PluginCatalog.getPluginStore().stageRemoval(pi);
        SwingUtilities.invokeLater(p::showRestartPrompt);
    }

    /**
     * A null pi means a fresh install of targetPi. Otherwise pi is replaced by targetPi. Because
     * the progress dialog is modal, this method blocks on pd.setVisible until the worker hides the
     * dialog or the user closes it.
     */
    private void installPlugin(UpdateActionPanel p, PluginInfo pi, PluginInfo targetPi) {

        ProgressDialog pd = new ProgressDialog(owner, true, "Downloading plugin...");

        Thread thread = new Thread(
                () -> {
                    try {
                        Log.info("Starting plugin download " + targetPi);
                        // Progress fractions reach the progress dialog from this worker thread,
                        // not from the event thread.
                        byte[] bytes = PluginCatalog.downloadPluginBytes(targetPi.getFileName(), pd::setProgress);
                        Log.info("Finished plugin download " + targetPi);

                        // A new plugin is staged as an install. An existing one is staged as an
                        // update: a removal marker for the old file, then the new files.
                        if (pi == null) {
                            PluginCatalog.getPluginStore().stageInstall(targetPi, bytes);
                        }
                        else {
                            PluginCatalog.getPluginStore().stageUpdate(pi, targetPi, bytes);
                        }
                        SwingUtilities.invokeLater(p::showRestartPrompt);
                    } catch (IOException | InterruptedException e) {
                        Log.warn("Failed to download plugin " + targetPi, e);
                        // A cancelled download ends as an IOException caused by the interrupt.
                        if (e instanceof IOException && !(e.getCause() instanceof InterruptedException)) {
                            // Cancels, both the wrapped interrupt and the InterruptedException
                            // thrown after the copy, end without an error message. Only real I/O
                            // failures show one.
                            SwingUtilities.invokeLater(() -> {
                                pd.setVisible(false);
                                JOptionPane.showMessageDialog(this, "Failed to download plugin", "Plugin download failed", JOptionPane.WARNING_MESSAGE);
                            });
                        }
                    }
                    // Runs after both success and failure. Hiding the modal dialog lets
                    // installPlugin return from setVisible.
                    SwingUtilities.invokeLater(() ->
                            pd.setVisible(false)
                    );
                },
                "install plugin " + targetPi);
        thread.start();

        // The progress dialog is modal; once it closes, cancel a download that is still running
        pd.setVisible(true);
        // If the download is still running, this makes the next read throw. The worker then skips
        // staging and shows no error.
        thread.interrupt();
    }

}
