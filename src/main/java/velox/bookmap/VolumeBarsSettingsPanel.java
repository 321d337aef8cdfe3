/*
 * Swing panel that edits the volume bars study held in the shared chart settings. initControls
 * builds each control from the current VolumeBarSettings and attaches listeners. Each listener
 * writes the new value into that settings object and then calls applyChanges, which saves the
 * settings and asks the main window to relayout. Clustering values can be copied from or to the
 * volume dots settings; refresh and restoreDefaults push the stored model back into the controls.
 * The constructor must run initControls before layoutComponents, because layout adds the fields
 * that initControls creates.
 */
package velox.bookmap;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import velox.config.beans.ChartSettings;
import velox.config.beans.studies.ClusteringType;
import velox.config.beans.studies.VolumeBarDrawingType;
import velox.config.beans.studies.VolumeBarSettings;
import velox.config.beans.studies.VolumeDotsSettings;

public class VolumeBarsSettingsPanel extends AbstractSectionPanel implements SettingsReloadListener, StudyPanel, ClusteringWidgets {

	private JComboBox<Integer> widthCombo;
	private JPanel displayPanel;
	private JPanel clusteringPanel;

	/**
	 * Each pair of radios is put into its own ButtonGroup in initControls, so at most one drawing
	 * type and one volume mode are selected at a time.
	 */
	public final JRadioButton solidRadio = new JRadioButton("Solid");
	public final JRadioButton gradientRadio = new JRadioButton("Gradient");
	public final JRadioButton totalVolumeRadio = new JRadioButton("Total volume");
	public final JRadioButton volumeDeltaRadio = new JRadioButton("Volume delta (buy minus sell)");

	private JComboBox<ClusteringType> clusteringTypeCombo;
	private JSlider clusteringSlider;
	private JComboBox<TimeClusteringItem> timeClusteringCombo;
	private JComboBox<Integer> volumeParamCombo;
	private JButton inheritFromDotsButton;
	private JCheckBox applyOnTopCheckBox;
	private JButton applyToDotsButton;

	private JButton restoreButton = new JButton("RESTORE");
	private MainWindow chartController;
	private ChartSettings chartSettings;
	/**
	 * Stays null until setChangeListener is called; it is used only after APPLY TO DOTS, to let
	 * the listener reload from the changed settings.
	 */
	private SettingsReloadListener changeListener;
	/**
	 * Passed to createIntervalBox and indexOfInterval, so the offered time intervals and the index
	 * lookup use the same context.
	 */
	private IntervalFilter clusteringContext;

	public VolumeBarsSettingsPanel(MainWindow chartController, ChartSettings chartSettings, IntervalFilter clusteringContext) {
		// The section starts in the active state stored for the study.
		super(chartSettings.getStudies().getVolumeBars().isActive());

		setSize(300, 210);

		this.chartController = chartController;
		this.chartSettings = chartSettings;
		this.clusteringContext = clusteringContext;

		initControls();
		layoutComponents();
		// Saves and relayouts once at the end of construction, even though no setting was changed
		// yet.
		applyChanges();
	}

	private void initControls() {
		VolumeBarSettings volumeBars = chartSettings.getStudies().getVolumeBars();

		// For a non-editable JComboBox, setSelectedItem with a value not in this list leaves the
		// selection unchanged. A stored width of 7 would therefore still show 1, the first item.
		widthCombo = new JComboBox<>(new Integer[] { 1, 3, 5, 9, 15 });
		widthCombo.setSelectedItem(volumeBars.getWidth());

		ButtonGroup bg = new ButtonGroup();
		bg.add(gradientRadio);
		bg.add(solidRadio);
		// The two flags are computed separately, so a drawing type that is neither GRADIENT nor
		// TWO_COLOR leaves both radios unselected.
		gradientRadio.setSelected(VolumeBarDrawingType.GRADIENT == volumeBars.getDrawingType());
		solidRadio.setSelected(VolumeBarDrawingType.TWO_COLOR == volumeBars.getDrawingType());

		ButtonGroup dg = new ButtonGroup();
		dg.add(volumeDeltaRadio);
		dg.add(totalVolumeRadio);
		volumeDeltaRadio.setSelected(volumeBars.isDifferential());
		totalVolumeRadio.setSelected(!volumeBars.isDifferential());

		displayPanel = new JPanel();
		displayPanel.setBorder(new TitledLineBorder("Volume display options ", TitledLineBorder.DEFAULT_STYLE));

		// A stored slider value outside 0..100 is clamped before the slider is built, e.g. 130
		// becomes 100 and -5 becomes 0.
		clusteringSlider = new JSlider(0, 100,
				TimerFactory.clamp(volumeBars.getClusteringSmartParamSliderValue(), 0, 100));

		timeClusteringCombo = createIntervalBox(e -> {
			chartSettings.getStudies().getVolumeBars().setTimeClusteringItem((TimeClusteringItem) timeClusteringCombo.getSelectedItem());
			applyChanges();
		}, clusteringContext);
		timeClusteringCombo.setSelectedIndex(indexOfInterval(volumeBars.getTimeClusteringItem(), clusteringContext));

		volumeParamCombo = createVolumeBox(e -> {
			// Math.max forces a parameter of at least 1, so a selected 0 is stored as 1. The value
			// is also added to the history before the combo is re-selected through
			// selectVolumeParam.
			final int newParam = Math.max(1, (Integer) volumeParamCombo.getSelectedItem());
			volumeBars.setClusteringVolumeParam(newParam);
			volumeBars.addClusteringVolumeHistoryEntry(newParam);
			selectVolumeParam(volumeParamCombo, volumeBars);
			applyChanges();
		}, volumeBars);
		volumeParamCombo.setSelectedItem(volumeBars.getClusteringVolumeParam());

		inheritFromDotsButton = new JButton("INHERIT FROM DOTS");
		applyToDotsButton = new JButton("APPLY TO DOTS");
		applyOnTopCheckBox = new JCheckBox("Apply smart clustering on top");
		applyOnTopCheckBox.setSelected(volumeBars.isApplySmartClusteringOnTop());

		// Uses the same clustering type list as the volume dots panel, so both studies offer
		// identical choices.
		clusteringTypeCombo = new JComboBox<>(VolumeDotsPanel.CLUSTERING_TYPES);
		clusteringTypeCombo.setSelectedItem(volumeBars.getClusteringType());

		clusteringPanel = buildControlPanel(clusteringTypeCombo, inheritFromDotsButton, applyToDotsButton,
				clusteringSlider, timeClusteringCombo, volumeParamCombo, applyOnTopCheckBox);
		clusteringPanel.setBorder(new TitledLineBorder("Clustering", TitledLineBorder.DEFAULT_STYLE));
		// Shows only the clustering controls that match the stored type; the type combo listener
		// repeats this call whenever the type changes.
		showClusteringControl(volumeBars.getClusteringType(), clusteringPanel, clusteringSlider, timeClusteringCombo, volumeParamCombo, applyOnTopCheckBox);

		// Listeners are attached only after all initial selections have been made, so setting up
		// the controls does not trigger per-listener saves.
		widthCombo.addActionListener(e -> {
			// The item is an Integer, so parsing its toString gives back the same number.
			int width = Integer.parseInt(widthCombo.getSelectedItem().toString());
			chartSettings.getStudies().getVolumeBars().setWidth(width);
			applyChanges();
		});
		restoreButton.addActionListener(e -> restoreDefaults());
		gradientRadio.addActionListener(e -> {
			chartSettings.getStudies().getVolumeBars().setDrawingType(VolumeBarDrawingType.GRADIENT);
			applyChanges();
		});
		solidRadio.addActionListener(e -> {
			chartSettings.getStudies().getVolumeBars().setDrawingType(VolumeBarDrawingType.TWO_COLOR);
			applyChanges();
		});
		volumeDeltaRadio.addActionListener(e -> {
			chartSettings.getStudies().getVolumeBars().setDifferential(true);
			applyChanges();
		});
		totalVolumeRadio.addActionListener(e -> {
			chartSettings.getStudies().getVolumeBars().setDifferential(false);
			applyChanges();
		});

		// stateChanged fires for every intermediate value while the slider is dragged. Each step
		// saves the settings and relayouts. The raw slider position is stored together with the
		// smart parameter derived from it.
		clusteringSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				final int value = clusteringSlider.getValue();
				chartSettings.getStudies().getVolumeBars().setClusteringSmartParamSliderValue(value);
				double smartParam = VolumeDotsPanel.smartParamFromSlider(value);
				chartSettings.getStudies().getVolumeBars().setClusteringSmartParam(smartParam);
				applyChanges();
			}
		});
		clusteringTypeCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ClusteringType type = (ClusteringType) clusteringTypeCombo.getSelectedItem();
				chartSettings.getStudies().getVolumeBars().setClusteringType(type);
				showClusteringControl(type, clusteringPanel, clusteringSlider, timeClusteringCombo, volumeParamCombo, applyOnTopCheckBox);
				applyChanges();
			}
		});
		// Copies the six clustering fields from dots to bars, then moves the controls to match.
		// Setting the slider value fires its change listener when the value actually changes.
		inheritFromDotsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				VolumeDotsSettings inheritFrom = chartSettings.getStudies().getVolumeDots();
				VolumeBarSettings inheritTo = chartSettings.getStudies().getVolumeBars();

				inheritTo.setClusteringSmartParam(inheritFrom.getClusteringSmartParam());
				inheritTo.setTimeClusteringItem(inheritFrom.getTimeClusteringItem());
				inheritTo.setClusteringVolumeParam(inheritFrom.getClusteringVolumeParam());
				inheritTo.setClusteringSmartParamSliderValue(inheritFrom.getCurrentClusteringSmartParamSliderValue());
				inheritTo.setClusteringType(inheritFrom.getClusteringType());
				inheritTo.setApplySmartClusteringOnTop(inheritFrom.isApplySmartClusteringOnTop());

				clusteringSlider.setValue(inheritTo.getClusteringSmartParamSliderValue());
				timeClusteringCombo.setSelectedIndex(indexOfInterval(inheritTo.getTimeClusteringItem(), clusteringContext));
				volumeParamCombo.setSelectedItem(inheritTo.getClusteringVolumeParam());
				clusteringTypeCombo.setSelectedItem(inheritTo.getClusteringType());
				applyOnTopCheckBox.setSelected(inheritTo.isApplySmartClusteringOnTop());

				applyChanges();
			}
		});

		// Mirror of INHERIT FROM DOTS in the other direction. Only the dots settings change here,
		// so this panel's controls are left as they are.
		applyToDotsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				VolumeDotsSettings applyTo = chartSettings.getStudies().getVolumeDots();
				VolumeBarSettings inheritFrom = chartSettings.getStudies().getVolumeBars();

				applyTo.setClusteringSmartParam(inheritFrom.getClusteringSmartParam());
				applyTo.setTimeClusteringItem(inheritFrom.getTimeClusteringItem());
				applyTo.setClusteringVolumeParam(inheritFrom.getClusteringVolumeParam());
				applyTo.setCurrentClusteringSmartParamSliderValue(inheritFrom.getClusteringSmartParamSliderValue());
				applyTo.setClusteringType(inheritFrom.getClusteringType());
				applyTo.setApplySmartClusteringOnTop(inheritFrom.isApplySmartClusteringOnTop());
				applyChanges();
				// Null-checked because setChangeListener may never have been called.
				if (changeListener != null) {
					changeListener.refresh();
				}
			}
		});
		applyOnTopCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				chartSettings.getStudies().getVolumeBars().setApplySmartClusteringOnTop(applyOnTopCheckBox.isSelected());
				applyChanges();
			}
		});
	}

	/**
	 * Single column of rows 0 to 6. The empty panel in the last row takes all extra vertical space
	 * (weighty 1.0), which keeps the content at the top.
	 */
	private void layoutComponents() {
		setLayout(new GridBagLayout());

		final Insets insets = new Insets(5, 3, 5, 3);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc.insets = insets;

		add(new JLabel("Bars width:"), gbc);
		gbc.gridy = 1;
		add(widthCombo, gbc);
		gbc.gridy = 2;
		add(displayPanel, gbc);
		gbc.gridy = 3;
		add(clusteringPanel, gbc);
		gbc.gridy = 4;
		add(new JSeparator(), gbc);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(restoreButton);
		gbc.gridy = 5;
		add(buttonPanel, gbc);

		gbc.weighty = 1.0;
		gbc.gridy = 6;
		add(new JPanel(), gbc);

		GridBagLayout panelLayout = new GridBagLayout();
		// The two empty outer columns get weight so extra width is also shared around the radio
		// columns 1 and 2. The separator in row 1 spans all four columns.
		panelLayout.columnWeights = new double[] { 1.0, 0.0, 0.0, 1.0 };
		displayPanel.setLayout(panelLayout);

		GridBagConstraints dgc = new GridBagConstraints();
		dgc.gridx = 1;
		dgc.weightx = 1.0;
		dgc.anchor = GridBagConstraints.WEST;
		dgc.insets = insets;
		displayPanel.add(solidRadio, dgc);
		dgc.gridx = 2;
		displayPanel.add(gradientRadio, dgc);
		dgc.gridx = 0;
		dgc.gridy = 1;
		dgc.gridwidth = 4;
		dgc.fill = GridBagConstraints.HORIZONTAL;
		JSeparator separator = new JSeparator();
		displayPanel.add(separator, dgc);
		dgc.gridx = 1;
		dgc.gridy = 2;
		dgc.gridwidth = 1;
		dgc.fill = GridBagConstraints.NONE;
		displayPanel.add(totalVolumeRadio, dgc);
		dgc.gridx = 2;
		displayPanel.add(volumeDeltaRadio, dgc);
	}

	/**
	 * Every settings change ends here: it persists the whole ChartSettings object first, then
	 * triggers the chart relayout and update.
	 */
	private void applyChanges() {
		SettingsManager.getInstance().saveChartSettings(chartSettings);
		chartController.relayoutAndUpdate();
	}

	private void restoreDefaults() {
		// The panel's active state is read before the defaults load, then written back afterwards.
		// Restoring defaults therefore never switches the study on or off.
		boolean active = isActive();

		VolumeBarSettings volumeBars = chartSettings.getStudies().getVolumeBars();
		volumeBars.loadDefaultSettings();
		volumeBars.setActive(active);

		// The radios and the width combo are set here because loadSettings covers only the
		// clustering controls.
		solidRadio.setSelected(VolumeBarDrawingType.TWO_COLOR == volumeBars.getDrawingType());
		gradientRadio.setSelected(VolumeBarDrawingType.GRADIENT == volumeBars.getDrawingType());
		volumeDeltaRadio.setSelected(volumeBars.isDifferential());
		totalVolumeRadio.setSelected(!volumeBars.isDifferential());
		widthCombo.setSelectedItem(volumeBars.getWidth());

		loadSettings(volumeBars);
		applyChanges();
	}

	/**
	 * Clustering controls only. selectVolumeParam is used rather than setSelectedItem, matching
	 * the volume combo's own listener.
	 */
	private void loadSettings(VolumeBarSettings settings) {
		clusteringSlider.setValue(settings.getClusteringSmartParamSliderValue());
		timeClusteringCombo.setSelectedIndex(indexOfInterval(settings.getTimeClusteringItem(), clusteringContext));
		selectVolumeParam(volumeParamCombo, settings);
		clusteringTypeCombo.setSelectedItem(settings.getClusteringType());
		applyOnTopCheckBox.setSelected(settings.isApplySmartClusteringOnTop());
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Keeps the panel state and the stored study flag in step, then saves and relayouts.
	 */
	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		chartSettings.getStudies().getVolumeBars().setActive(active);
		applyChanges();
	}

	@Override
	public String getStudyName() {
		return "Volume Bars";
	}

	@Override
	public String getDescription() {
		return "Presents the aggregated volume during the respective time period. "
				+ "Color of the bars reflects the aggressor side. "
				+ "For more information <a href='https://docs.example/api/v1/redirect/studies/volume-bars' style=\"color: #FFFFFF\">click here</a>.";
	}

	public JPanel getPanel() {
		return this;
	}

	public void setChangeListener(SettingsReloadListener changeListener) {
		this.changeListener = changeListener;
	}

	@Override
	public void refresh() {
		loadSettings(chartSettings.getStudies().getVolumeBars());
		// Visibility follows the type the combo shows after the reload, so it matches the reloaded
		// settings.
		showClusteringControl((ClusteringType) clusteringTypeCombo.getSelectedItem(), clusteringPanel, clusteringSlider,
				timeClusteringCombo, volumeParamCombo, applyOnTopCheckBox);
	}

	@Override
	public JComponent getComponent() {
		// The panel itself is the component returned.
		return getPanel();
	}
}
