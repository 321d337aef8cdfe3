/*
 * Builds a Swing settings panel for the orderbook imbalance study and keeps a shared ChartSettings
 * object in step with every control. The constructor first creates the controls seeded from the
 * stored study settings, then attaches listeners, then lays out three titled sub-panels: price
 * range, distance weighting and sound alert. Each listener writes one value into the study
 * settings and then calls applySettings, which saves the settings and pushes them to the host
 * chart and to the instrument for the chart's symbol. The static formatVoiceMessage fills a spoken
 * alert template and is also used to build the example text shown under the template field.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import velox.api.layer1.layers.utils.SoundSynthHelper;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.config.beans.ChartSettings;
import velox.config.beans.studies.OrderbookImbalanceSettings;

public class OrderbookImbalanceSettingsPanel extends AbstractSectionPanel implements StudyPanel {
    /**
     * Chart that owns the panel; it supplies the symbol and the provider, and it receives every
     * settings change through applySettings.
     */
    private BookMapChart host;
    /**
     * Settings object that every listener modifies in place; the same instance is saved and passed
     * to the host and to the instrument.
     */
    private ChartSettings settings;

    private JCheckBox soundCheckBox;
    private JSpinner thresholdSpinner;
    private JPanel levelsPanel;
    private JPanel weightPanel;
    private JPanel soundPanel;
    private JSpinner levelsSpinner;
    private JSpinner percentSpinner;
    private JCheckBox exponentialCheckBox;
    private JSpinner exponentialSpinner;
    
    /**
     * The first three radio buttons share one ButtonGroup and choose the price-range limit mode;
     * the last three share another and choose which side triggers a sound alert.
     */
    private JRadioButton levelsRadio;
    private JRadioButton percentRadio;
    private JRadioButton allLevelsRadio;
    private JRadioButton bidSideRadio;
    private JRadioButton askSideRadio;
    private JRadioButton bothSidesRadio;
    
    public OrderbookImbalanceSettingsPanel(BookMapChart host, ChartSettings settings) {
        // The initial active state is true only when the stored study is active and the orderbook
        // imbalance feature flag is on.
        super(
                settings.getStudies().getOrderbookImbalance().isActive() &&
                        FeatureFlag.ChartOptions.orderbookImbalanceEnabled
        );
        setSize(300, 210);
        this.host = host;
        this.settings = settings;
        // initialize views
        initControls();
        // initialize listeners
        addListeners();
        // initialize layout
        layoutPanels();
        // Runs once at construction, so the current settings are saved and sent to the host even
        // before the user changes anything.
        applySettings();
    }

    /**
     * Each spinner starts from the stored value; SpinnerNumberModel throws
     * IllegalArgumentException if that value lies outside its bounds, for example a stored level
     * count of 0 against a minimum of 1.
     */
    private void initControls() {
        exponentialCheckBox = new JCheckBox("\"Half life\" distance in number of price levels:");
        soundCheckBox = new JCheckBox("Enable sound notifications");
        OrderbookImbalanceSettings oiSettings = settings.getStudies().getOrderbookImbalance();

        levelsSpinner = new JSpinner(
                new SpinnerNumberModel(oiSettings.getNumberOfLevels(), 1, 1000, 1));

        // This model uses double bounds and a double step, so its getNumber returns a Double,
        // which is why its listener reads doubleValue while the integer spinners read intValue.
        percentSpinner = new JSpinner(
                new SpinnerNumberModel(
                        oiSettings.getPercentLevels(),
                        0.05,
                        1000.0,
                        0.05
                )
        );

        exponentialSpinner = new JSpinner(
                new SpinnerNumberModel(oiSettings.getExponentialOfLevels(), 1, 1000, 1));

        thresholdSpinner = new JSpinner(
                new SpinnerNumberModel(oiSettings.getSoundNotifThreshold(), 1, 100, 1)
        );

        levelsRadio = new JRadioButton("Number of price levels from Best Bid/Ask");
        percentRadio = new JRadioButton("Price percentage from Best Bid/Ask [%]");
        allLevelsRadio = new JRadioButton("All available price levels");
        ButtonGroup limitModeGroup = new ButtonGroup();
        limitModeGroup.add(levelsRadio);
        limitModeGroup.add(percentRadio);
        limitModeGroup.add(allLevelsRadio);
        
        // The enabled and selected states are set here, before addListeners runs, so seeding the
        // controls does not trigger any settings write or applySettings call. At most one
        // limit-mode radio matches the stored enum; if none matches, no radio in the group is
        // selected.
        levelsSpinner.setEnabled(oiSettings.getLimitMode() == OrderbookImbalanceSettings.LimitMode.NUMBER_OF_LEVELS);
        percentSpinner.setEnabled(oiSettings.getLimitMode() == OrderbookImbalanceSettings.LimitMode.PERCENTAGE_OF_PRICE);
        exponentialSpinner.setEnabled(oiSettings.isCheckExponentialOfLevels());
        thresholdSpinner.setEnabled(oiSettings.isSoundNotifEnabled());
        levelsRadio.setSelected(oiSettings.getLimitMode() == OrderbookImbalanceSettings.LimitMode.NUMBER_OF_LEVELS);
        percentRadio.setSelected(oiSettings.getLimitMode() == OrderbookImbalanceSettings.LimitMode.PERCENTAGE_OF_PRICE);
        allLevelsRadio.setSelected(oiSettings.getLimitMode() == OrderbookImbalanceSettings.LimitMode.ALL);
        exponentialCheckBox.setSelected(oiSettings.isCheckExponentialOfLevels());
        soundCheckBox.setSelected(oiSettings.isSoundNotifEnabled());
        
        bidSideRadio = new JRadioButton("When Bid side outweighs Ask");
        askSideRadio = new JRadioButton("When Ask side outweighs Bid");
        bothSidesRadio = new JRadioButton("Both");
        ButtonGroup notifyGroup = new ButtonGroup();
        notifyGroup.add(bidSideRadio);
        notifyGroup.add(askSideRadio);
        notifyGroup.add(bothSidesRadio);
        
        // The side radios are only usable while sound notifications are on, the same rule the
        // sound check box listener applies later.
        bidSideRadio.setEnabled(oiSettings.isSoundNotifEnabled());
        askSideRadio.setEnabled(oiSettings.isSoundNotifEnabled());
        bothSidesRadio.setEnabled(oiSettings.isSoundNotifEnabled());
        
        bidSideRadio.setSelected(oiSettings.getNotifyWhen() == OrderbookImbalanceSettings.NotifyWhen.BID);
        askSideRadio.setSelected(oiSettings.getNotifyWhen() == OrderbookImbalanceSettings.NotifyWhen.ASK);
        bothSidesRadio.setSelected(oiSettings.getNotifyWhen() == OrderbookImbalanceSettings.NotifyWhen.BOTH);
        
        createRangePanel();
        createWeightPanel();
        createSoundPanel();
    }

    /**
     * Lays out two rows that pair each radio with its spinner (column 0 and column 1), then a
     * third row holding only the all-levels radio.
     */
    private void createRangePanel() {
        levelsPanel = new JPanel();
        levelsPanel.setBorder(new TitledLineBorder("Price range of imbalance computation", TitledLineBorder.DEFAULT_STYLE));
        levelsPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(5, 5, 5, 5);

        levelsPanel.add(levelsRadio, c);
        c.gridx++;
        levelsPanel.add(levelsSpinner, c);
        c.gridx = 0;
        c.gridy++;
        levelsPanel.add(percentRadio, c);
        c.gridx++;
        levelsPanel.add(percentSpinner, c);
        c.gridx = 0;
        c.gridy++;
        levelsPanel.add(allLevelsRadio, c);
    }

    private void createWeightPanel() {
        weightPanel = new JPanel();
        weightPanel.setBorder(new TitledLineBorder("Lower weight for farther levels", TitledLineBorder.DEFAULT_STYLE));
        weightPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(5, 5, 5, 5);

        weightPanel.add(exponentialCheckBox, c);
        c.gridx++;
        weightPanel.add(exponentialSpinner, c);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        // The explanatory label spans both columns, under the check box and its spinner.
        weightPanel.add(new JLabel("The weight gradually drops by half every selected number of levels"), c);
    }

    private void createSoundPanel() {
        soundPanel = new JPanel();
        soundPanel.setBorder(new TitledLineBorder("Sound alert", TitledLineBorder.DEFAULT_STYLE));
        soundPanel.setLayout(new GridBagLayout());
        // The template field and example label are local; the lambdas below capture them, and
        // nothing outside this method refers to them.
        JTextField voiceMessageTemplateTextField = new JTextField(
                settings.getStudies().getOrderbookImbalance().getVoiceMessageTemplate());
        JLabel exampleLabel = new JLabel("");
        // Each run copies the field text into the study settings without saving, then renders it
        // with the host symbol, the Bid side and a value of "15". For example, the template "$SIDE
        // imbalance $VALUE% at $INSTRUMENT" with symbol ABC shows "Example: Bid imbalance 15% at
        // ABC".
        Runnable updateExampleLabel = () -> {
            String voiceMessageTemplate = voiceMessageTemplateTextField.getText();
            settings.getStudies().getOrderbookImbalance().setVoiceMessageTemplate(voiceMessageTemplate);
            String exampleMessage = formatVoiceMessage(voiceMessageTemplate, host.getSymbol(), true, "15");
            exampleLabel.setText("Example: " + exampleMessage);
        };
        // All three document events rerun the same refresh, so the example label and stored
        // template follow every insertion and deletion.
        voiceMessageTemplateTextField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                refresh();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                refresh();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refresh();
            }

            public void refresh() {
                updateExampleLabel.run();
            }
        });
        // Fills the example label once at construction, before any edit occurs.
        updateExampleLabel.run();
        JButton resetButton = new JButton("RESET");
        resetButton.addActionListener((e) -> {
            // Writes the default template into the settings, then sets the field to it; setText
            // fires the document listener, and the explicit run afterwards refreshes the label
            // again.
            settings.getStudies().getOrderbookImbalance().setVoiceMessageTemplate("$SIDE imbalance $VALUE% at $INSTRUMENT");
            voiceMessageTemplateTextField.setText(settings.getStudies().getOrderbookImbalance().getVoiceMessageTemplate());
            updateExampleLabel.run();
        });
        HelpIcon helpIcon = new HelpIcon("?",
                "<html>Voice message template<br>" +
                        "$INSTRUMENT - instrument name<br>" +
                        "$SIDE - bid or ask<br>" +
                        "$VALUE - imbalance value</html>");
        JButton playTestSound = new JButton("Test alert");
        playTestSound.addActionListener((e) -> {
            // The test alert plays only while the panel is active. The spoken text is the example
            // label's full text, so it includes the "Example: " prefix.
            if (isActive()) {
                String message = exampleLabel.getText();
                byte[] sound = SoundSynthHelper.synthesize(message);
                Layer1ApiSoundAlertMessage soundAlertMessage = new Layer1ApiSoundAlertMessage(
                        sound,
                        "Test alert(" + message + ")",
                        1L,
                        null,
                        (user, result) -> {/* do nothing */},
                        OrderbookImbalanceNotifier.class,
                        host.getSymbol()
                );
                // The alert message is handed to the host's provider through setContext rather
                // than being played here.
                host.getProvider().setContext(soundAlertMessage);
            }
        });

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(5, 5, 5, 5);

        // Grid used below: check box at row 0; threshold label over columns 0 and 1 with the
        // spinner in column 2 at row 1; the three side radios at rows 2 to 4; template field
        // (0,5), help icon (1,5) and reset button (2,5); example label over columns 0 and 1 with
        // the test button in column 2 at row 6.
        soundPanel.add(soundCheckBox, c);
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        soundPanel.add(new JLabel("Notify when one SIDE is greater than another by [%]:"), c);
        c.gridx += 2;
        c.gridwidth = 1;
        soundPanel.add(thresholdSpinner, c);
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        soundPanel.add(bidSideRadio, c);
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        soundPanel.add(askSideRadio, c);
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        soundPanel.add(bothSidesRadio, c);
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 1;
        soundPanel.add(voiceMessageTemplateTextField, c);
        // Setting weightx to 0 stops the later components from taking extra horizontal space, so
        // the template field and label columns absorb it.
        c.weightx = 0;
        c.gridy++;
        c.gridwidth = 2;
        soundPanel.add(exampleLabel, c);
        c.gridx += 2;
        c.gridwidth = 1;
        soundPanel.add(playTestSound, c);
        // Moves back up one row so the reset button and help icon sit beside the template field
        // instead of below it.
        c.gridy--;
        soundPanel.add(resetButton, c);
        c.gridx--;
        soundPanel.add(helpIcon, c);
    }

    /**
     * Substitutes $INSTRUMENT, then $SIDE, then $VALUE, replacing every occurrence of each.
     * Pattern.quote is needed because "$" is a regex anchor, and Matcher.quoteReplacement keeps
     * "$" or "\" in the replacement text from being read as group references. A null instrument
     * becomes an empty string; the template and percent must not be null. Example: ("$SIDE
     * imbalance $VALUE% at $INSTRUMENT", "ABC", false, "15") returns "Ask imbalance 15% at ABC".
     */
    public static String formatVoiceMessage(String voiceMessageTemplate, String instrumentName, boolean isBid, String percent) {
        String side = isBid ? "Bid" : "Ask";
        String instrumentReplacement = instrumentName == null ? "" : instrumentName;
        voiceMessageTemplate = voiceMessageTemplate
                .replaceAll(Pattern.quote("$INSTRUMENT"), Matcher.quoteReplacement(instrumentReplacement));
        voiceMessageTemplate = voiceMessageTemplate
                .replaceAll(Pattern.quote("$SIDE"), Matcher.quoteReplacement(side));
        voiceMessageTemplate = voiceMessageTemplate.replaceAll(Pattern.quote("$VALUE"), Matcher.quoteReplacement(percent));
        return voiceMessageTemplate;
    }
    
    private void addListeners() {
        // Every handler follows the same pattern: write one field of the study settings, adjust
        // dependent enabled states if needed, then call applySettings so the change is saved and
        // propagated immediately.
        levelsSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                settings.getStudies().getOrderbookImbalance().setNumberOfLevels(((SpinnerNumberModel) levelsSpinner.getModel()).getNumber().intValue());
                applySettings();
            }
        });
        percentSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                settings.getStudies().getOrderbookImbalance().setPercentLevels(((SpinnerNumberModel) percentSpinner.getModel()).getNumber().doubleValue());
                applySettings();
            }
        });
        // The three limit-mode handlers enable only the spinner that belongs to the chosen mode,
        // matching the rule used when the controls were seeded; the all-levels mode leaves both
        // spinners disabled.
        levelsRadio.addActionListener((e) -> {
            settings.getStudies().getOrderbookImbalance().setLimitMode(OrderbookImbalanceSettings.LimitMode.NUMBER_OF_LEVELS);
            levelsSpinner.setEnabled(true);
            percentSpinner.setEnabled(false);
            applySettings();
        });
        percentRadio.addActionListener((e) -> {
            settings.getStudies().getOrderbookImbalance().setLimitMode(OrderbookImbalanceSettings.LimitMode.PERCENTAGE_OF_PRICE);
            levelsSpinner.setEnabled(false);
            percentSpinner.setEnabled(true);
            applySettings();
        });
        allLevelsRadio.addActionListener((e) -> {
            settings.getStudies().getOrderbookImbalance().setLimitMode(OrderbookImbalanceSettings.LimitMode.ALL);
            levelsSpinner.setEnabled(false);
            percentSpinner.setEnabled(false);
            applySettings();
        });
        exponentialSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                settings.getStudies().getOrderbookImbalance().setExponentialOfLevels(((SpinnerNumberModel) exponentialSpinner.getModel()).getNumber().intValue());
                applySettings();
            }
        });
        thresholdSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                settings.getStudies().getOrderbookImbalance().setSoundNotifThreshold(((SpinnerNumberModel) thresholdSpinner.getModel()).getNumber().intValue());
                applySettings();
            }
        });
        // The half-life spinner is editable only while this box is checked; the stored half-life
        // value is kept when it is unchecked.
        exponentialCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.getStudies().getOrderbookImbalance().setCheckExponentialOfLevels(exponentialCheckBox.isSelected());
                exponentialSpinner.setEnabled(settings.getStudies().getOrderbookImbalance().isCheckExponentialOfLevels());
                applySettings();
            }
        });
        // Toggles the threshold spinner and the three side radios together; the template field and
        // the test and reset buttons stay enabled either way.
        soundCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.getStudies().getOrderbookImbalance().setSoundNotifEnabled(soundCheckBox.isSelected());
                thresholdSpinner.setEnabled(settings.getStudies().getOrderbookImbalance().isSoundNotifEnabled());
                bidSideRadio.setEnabled(settings.getStudies().getOrderbookImbalance().isSoundNotifEnabled());
                askSideRadio.setEnabled(settings.getStudies().getOrderbookImbalance().isSoundNotifEnabled());
                bothSidesRadio.setEnabled(settings.getStudies().getOrderbookImbalance().isSoundNotifEnabled());
                applySettings();
            }
        });
        bidSideRadio.addActionListener((e) -> {
            settings.getStudies().getOrderbookImbalance().setNotifyWhen(OrderbookImbalanceSettings.NotifyWhen.BID);
            applySettings();
        });
        askSideRadio.addActionListener((e) -> {
            settings.getStudies().getOrderbookImbalance().setNotifyWhen(OrderbookImbalanceSettings.NotifyWhen.ASK);
            applySettings();
        });
        bothSidesRadio.addActionListener((e) -> {
            settings.getStudies().getOrderbookImbalance().setNotifyWhen(OrderbookImbalanceSettings.NotifyWhen.BOTH);
            applySettings();
        });
    }

    /**
     * Places the sub-panels in rows 2, 3 and 4, each spanning two columns and filling
     * horizontally.
     */
    private void layoutPanels() {
        setLayout(new GridBagLayout());
        Insets insets5 = new Insets(5, 5, 5, 5);
        GridBagConstraints c5 = new GridBagConstraints();
        c5.gridx = 0;
        c5.gridy = 0;
        c5.insets = insets5;
        c5.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints comboBoxConstraint = new GridBagConstraints();
        comboBoxConstraint.gridx = 0;
        comboBoxConstraint.gridy = 2;
        comboBoxConstraint.insets = insets5;
        comboBoxConstraint.gridwidth = 2;
        comboBoxConstraint.fill = GridBagConstraints.HORIZONTAL;
        add(levelsPanel, comboBoxConstraint);
        
        comboBoxConstraint = new GridBagConstraints();
        comboBoxConstraint.gridx = 0;
        comboBoxConstraint.gridy = 3;
        comboBoxConstraint.insets = insets5;
        comboBoxConstraint.gridwidth = 2;
        comboBoxConstraint.fill = GridBagConstraints.HORIZONTAL;
        add(weightPanel, comboBoxConstraint);

        // The sound panel is still built in initControls but is only added to the layout when
        // sound is not disabled by the build flag.
        if (!BuildFlags.SOUND_DISABLED) {
            comboBoxConstraint = new GridBagConstraints();
            comboBoxConstraint.gridx = 0;
            comboBoxConstraint.gridy = 4;
            comboBoxConstraint.insets = insets5;
            comboBoxConstraint.gridwidth = 2;
            comboBoxConstraint.fill = GridBagConstraints.HORIZONTAL;
            add(soundPanel, comboBoxConstraint);
        }

        // An empty box with weightx and weighty set to 1 takes all extra space, which keeps the
        // sub-panels packed at the top-left.
        GridBagConstraints finalGap = new GridBagConstraints();
        finalGap.gridx = 0;
        finalGap.gridy = 5;
        finalGap.weightx = 1;
        finalGap.weighty = 1;
        finalGap.gridwidth = 2;
        add(Box.createVerticalBox(), finalGap);
    }
    
    /**
     * Order: save the settings, tie the orderbook imbalance toggle to the study's active flag,
     * redraw, then pass the new settings to the controller for the current symbol.
     */
    private void applySettings() {
        // Runs on every control change, so each spinner step causes a save and a full chart
        // refresh; the provider must return an instrument for the host's current symbol.
        SettingsManager.getInstance().saveChartSettings(settings);
        host.setOrderbookImbalanceActive(settings.getStudies().getOrderbookImbalance().isActive());
        host.applySettings();
        host.getProvider().getInstrument(host.getSymbol())
                .applyChartSettings(settings);
    }

    @Override
    public boolean isAvailable() {
        // The same flag also gates the initial active state passed to the superclass in the
        // constructor.
        return FeatureFlag.ChartOptions.orderbookImbalanceEnabled;
    }
    
    @Override
    public void setActive(boolean active) {
        // The superclass is updated first; then the study's active flag is stored, and
        // applySettings copies it to the host's imbalance toggle and saves it.
        super.setActive(active);
        settings.getStudies().getOrderbookImbalance().setActive(active);
        applySettings();
    }
    
    @Override
    public String getStudyName() {
        return "Orderbook Imbalance";
    }

    @Override
    public String getDescription() {
        // Returns HTML that includes a link and an inline white link colour, so it is meant for a
        // component that renders HTML.
        return "Displays the ratio between the average bid order book size and the average ask order book size. " +
                "For more information <a href='https://docs.example/studies/orderbook-imbalance'" +
                " style=\"color: #FFFFFF\">click here</a>.";
    }

    /**
     * The panel is its own content, so getComponent and getPanel both return this instance.
     */
    public JPanel getPanel() {
        return this;
    }

    @Override
    public JComponent getComponent() {
        return getPanel();
    }
}
