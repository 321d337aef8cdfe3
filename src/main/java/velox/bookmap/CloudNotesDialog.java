/*
 * Modal dialog that edits CloudNotesSettings: the notes format, the download URL for that format
 * and the download interval. The format combo writes the chosen type straight into the settings
 * and refills the URL combo from CloudNotesSuggestionsSettings for that type. Save, Close and the
 * window's close box all end in dispose. Dispose stores the current URL, records it as a
 * suggestion, starts a reachability check and runs onSave. FT71 is offered only when the provider
 * is S5.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.data.ProviderType;
import velox.config.beans.ChartSettings;
import velox.config.beans.CloudNotesSettings;
import velox.config.beans.CloudNotesSettings.CloudNotesTypes;
import velox.config.beans.CloudNotesSuggestionsSettings;

public class CloudNotesDialog extends BaseDialog {
  
    /**
     * One day in minutes (1440), used as the spinner's upper bound.
     */
    private final static int minutesPerDay = (int)TimeUnit.DAYS.toMinutes(1);
    
    private JPanel panel = new JPanel();
    private JComboBox<String> urlCombo;
    private final Runnable onSave;
    private final CloudNotesSettings notesSettings;
    private final CloudNotesSuggestionsSettings suggestionsSettings;
    private final BookmapApi provider;
    private final String providerName;
    /**
     * Computed once in the constructor; both availableTypes and effectiveType depend on it.
     */
    private boolean isS5;
    /**
     * Set on the first dispose so the save, URL check and onSave run once. Save calls dispose, and
     * a later window close would otherwise repeat that work.
     */
    private boolean disposed = false;

    public CloudNotesDialog(BookmapApi provider, String providerName, Frame owner, Runnable onSave, 
            CloudNotesSettings notesSettings, ChartSettings settings) {
        super(owner, true);
        setName("configure-cloud-notes-dialog");
        this.provider = provider;
        this.providerName = providerName;
        this.notesSettings = notesSettings;
        this.suggestionsSettings = settings.getCloudNotesSuggestionsSettings();
        this.onSave = onSave;
        setTitle("Configure Cloud Notes");
        // Must run before buildLayout, because availableTypes reads isS5 while the combo is built.
        isS5 = isS5Provider();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        buildLayout();
    }

    /**
     * Each call returns a new array in the same order, which lets the index search in buildLayout
     * match the combo's positions.
     */
    private CloudNotesTypes[] availableTypes() {
        if (isS5) {
            return new CloudNotesTypes[] { CloudNotesTypes.FT71, CloudNotesTypes.Bookmap };
        }
        return new CloudNotesTypes[] { CloudNotesTypes.Bookmap };
    }

    /**
     * The provider type looked up by name wins; the alias is consulted only when that lookup
     * returns null.
     */
    private boolean isS5Provider() {
        ProviderType type = provider.getProviderType(providerName);
        if (type != null) {
            return type == ProviderType.S5;
        }
        return "S5".equals(provider.getAlias());
    }

    private void buildLayout() {
        getContentPane().setLayout(new BorderLayout());
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(panel, BorderLayout.CENTER);
        panel.setLayout(new GridBagLayout());

        JLabel label = new JLabel("Import notes in format: ");
        JLabel label2 = new JLabel("Cloud Notes download URL:");
        JLabel label3 = new JLabel("Download interval (minutes):");

        JComboBox<CloudNotesTypes> typeCombo = new JComboBox<>(availableTypes());
        typeCombo.setName("cloud-notes-type-combobox");
        {
            int index = 0;
            // If the stored type is not in the list, index stays 0. For example, a non-S5 provider
            // with FT71 stored shows Bookmap, while the settings still hold FT71 until the user
            // picks a type or saves.
            CloudNotesTypes[] types = availableTypes();
            for (int i = 0; i < types.length; i++) {
                if (notesSettings.getNotesTypes() == types[i]) {
                    index = i;
                    break;
                }
            }
            // Selected before the type listener is attached further down, so this initial
            // selection neither writes the settings nor refills the URL list.
            typeCombo.setSelectedIndex(index);
        }

        urlCombo = new JComboBox<>();
        urlCombo.setName("cloud-notes-url-combobox");
        refreshUrls(urlCombo);
        urlCombo.setEditable(true);

        // SpinnerNumberModel rejects a start value outside min..max, so the stored interval is
        // clamped into 1..1440 first. For example, a stored 0 would otherwise make the constructor
        // throw.
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel(
                TimerFactory.clamp(notesSettings.getUpdateIntervalMinutes(), 1, minutesPerDay), 1, minutesPerDay, 1);
        JSpinner updateIntervalSpinner = new JSpinner(spinnerModel);
        // When the external setting is present, the spinner is only disabled. Save still writes
        // whatever value it holds, which is the clamped stored interval.
        if (StringUtils.isNotEmpty(SettingsStore.getSetting("cloud_notes_load_interval_min"))) {
            String reasonToDisable = "cloud notes load interval provided by cloud_notes_load_interval_min";
            updateIntervalSpinner.setEnabled(false);
            updateIntervalSpinner.setToolTipText(reasonToDisable);
            label3.setEnabled(false);
            label3.setToolTipText(reasonToDisable);
        }
        
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        JButton saveButton = new JButton("Save");
        saveButton.setName("save-button");
        // The type is written first because the next three lines read it back through
        // getNotesTypes.
        saveButton.addActionListener(e -> {
            notesSettings.setNotesTypes((CloudNotesTypes)typeCombo.getSelectedItem());
            suggestionsSettings.addSuggestion(notesSettings.getNotesTypes(), selectedUrl());
            notesSettings.setDownloadUrl(notesSettings.getNotesTypes(), selectedUrl());
            notesSettings.setUpdateIntervalMinutes((Integer)updateIntervalSpinner.getValue());
            dispose();
        });

        // The type is written to the settings on every change, not only on Save, so a format
        // switch persists even when the dialog is closed with Close.
        typeCombo.addActionListener(e -> {
            notesSettings.setNotesTypes((CloudNotesTypes)typeCombo.getSelectedItem());
            refreshUrls(urlCombo);
        });

        // Add components using grid bag layout

        int currentRow = 0;
        {
            // Layout is row 0 format label and combo, then the URL label spanning both columns,
            // the URL combo spanning both, then interval label and spinner, and finally Save and
            // Close side by side. currentRow advances after each row.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridx = 0;
            constraints.gridy = currentRow;
            constraints.gridwidth = 1;
            constraints.weightx = 1;
            constraints.insets = new Insets(5, 5, 5, 5);
            panel.add(label, constraints);
        }
        {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridx = 1;
            constraints.gridy = currentRow;
            constraints.gridwidth = 1;
            constraints.weightx = 1;
            constraints.insets = new Insets(5, 5, 5, 5);
            panel.add(typeCombo, constraints);

            currentRow++;
        }
        {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridx = 0;
            constraints.gridy = currentRow;
            constraints.gridwidth = 2;
            constraints.weightx = 1;
            constraints.insets = new Insets(5, 5, 5, 5);
            panel.add(label2, constraints);

            currentRow++;
        }
        {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridx = 0;
            constraints.gridy = currentRow;
            constraints.gridwidth = 2;
            constraints.weightx = 1;
            constraints.insets = new Insets(5, 5, 5, 5);
            panel.add(label2, constraints);

            currentRow++;
        }
        {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridx = 0;
            constraints.gridy = currentRow;
            constraints.gridwidth = 2;
            constraints.weightx = 1;
            constraints.insets = new Insets(5, 5, 5, 5);
            panel.add(urlCombo, constraints);

            currentRow++;
        }
        {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridx = 0;
            constraints.gridy = currentRow;
            constraints.gridwidth = 1;
            constraints.weightx = 1;
            constraints.insets = new Insets(5, 5, 5, 5);
            panel.add(label3, constraints);
            
            constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridx = 1;
            constraints.gridy = currentRow;
            constraints.gridwidth = 1;
            constraints.weightx = 1;
            constraints.insets = new Insets(5, 5, 5, 5);
            panel.add(updateIntervalSpinner, constraints);

            currentRow++;
        }
        {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridx = 0;
            constraints.gridy = currentRow;
            constraints.gridwidth = 1;
            constraints.weightx = 1;
            constraints.insets = new Insets(5, 5, 5, 5);
            panel.add(saveButton, constraints);

            constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridx = 1;
            constraints.gridy = currentRow;
            constraints.gridwidth = 1;
            constraints.weightx = 1;
            constraints.insets = new Insets(5, 5, 5, 5);
            panel.add(closeButton, constraints);
        }
        pack();
    }

    /**
     * Detaches every action listener while the items are replaced and the selection is set, so
     * those edits fire no action events, then reattaches the same listeners in their original
     * order.
     */
    private void refreshUrls(JComboBox<String> urlCombo) {
        ActionListener[] listeners = urlCombo.getActionListeners();
        for (ActionListener listener : listeners) {
            urlCombo.removeActionListener(listener);
        }
        urlCombo.removeAllItems();
        // The suggestions come from the raw stored type, while the selected URL below comes from
        // effectiveType.
        for (String suggestion : suggestionsSettings.getSuggestions(notesSettings.getNotesTypes())) {
            urlCombo.addItem(suggestion);
        }
        // Setting an item that is not among the suggestions still works because the combo is
        // editable; it appears as the edited text.
        urlCombo.setSelectedItem(notesSettings.getDownloadUrl(effectiveType(notesSettings.getNotesTypes())));
        for (ActionListener listener : listeners) {
            urlCombo.addActionListener(listener);
        }
    }

    /**
     * FT71 maps to Bookmap on non-S5 providers. For example, a stored FT71 with isS5 false reads
     * the Bookmap URL; every other combination returns the type unchanged.
     */
    private CloudNotesTypes effectiveType(CloudNotesTypes notesTypes) {
        if (notesTypes == CloudNotesTypes.FT71 && !isS5) {
            return CloudNotesTypes.Bookmap;
        }
        return notesTypes;
    }
    
    private String selectedUrl() {
        // On an editable combo, getSelectedItem gives the typed text; null becomes "" so callers
        // always store a string.
        String result = (String)urlCombo.getSelectedItem();
        if (result == null) {
            result = "";
        }
        return result;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        // urlCombo is null if dispose runs before buildLayout has assigned it; in that case only
        // onSave and the superclass dispose run.
        if (urlCombo != null) {
        	String selectedUrl = selectedUrl();			
            notesSettings.setDownloadUrl(notesSettings.getNotesTypes(), selectedUrl);
            suggestionsSettings.addSuggestion(notesSettings.getNotesTypes(), selectedUrl);
            
            // The stored URL is handed to UrlChecker together with a warning title and a message
            // template whose %s receives the URL.
            new UrlChecker(selectedUrl()).checkReachable(
            		"Cloud Notes url can be invalid", 
            		"Can't load any file during 3 sec from: \n\n%s\n\n Probably Url is incorrect");
        }
        // Runs on every first dispose, whether the user pressed Save or Close.
        onSave.run();
        super.dispose();
    }
    
}
