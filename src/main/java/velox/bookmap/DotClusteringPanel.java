/*
 * Debug panel that reads and writes clustering and dot-size settings held as static fields of
 * DotMerger, ClusteringAggregator and VolumeRenderer. Nested subclasses can reach those inherited
 * fields and expose them through static getters and setters. Every control starts from the field's
 * current value and writes back on each change. The change therefore takes effect at once and is
 * seen everywhere those classes are used. The panel puts itself under the "Dots" > "Clustering"
 * menu path and hands out this same instance each time.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class DotClusteringPanel extends JPanel implements DebugPanelSource {
	
	/**
	 * Subclassing gives static access to the inherited neighborCount, which is what the radius
	 * spinner edits.
	 */
	static final class ClusterRadiusSettings extends DotMerger {
		public static void setRadius(int radius) {
			neighborCount = radius;
		}

		public static int getRadius() {
			return neighborCount;
		}
	}

	
	static final class YMultiplierSettings extends ClusteringAggregator
	{
		private YMultiplierSettings() {
			// Holds the shared static settings only; never created.
			super(null, null, false, 0, 0);
		}

		/**
		 * Writes the inherited static weightScale that the Y multiplier spinner controls.
		 */
		public static void setYMultiplier(Double newYMultiplier) {
			weightScale = newYMultiplier;
		}

		public static double getYMultiplier() {
			return weightScale;
		}
		
		/**
		 * These two methods switch the shared weighting between the inherited logWeighting and
		 * defaultWeighting values.
		 */
		public static void selectSpheresAtAngleScore() {
			weighting = logWeighting;
		}
		
		public static void selectRadiusScore() {
			weighting = defaultWeighting;
		}

	}

	static final class DynamicDotSizeSettings extends VolumeRenderer {
		private DynamicDotSizeSettings() {
			// Holds the shared static settings only; never created.
			super(null, 0);
		}

		/**
		 * The checkbox value is stored as is in the inherited static useLegacyCircleSize.
		 */
		public static void setDynamicDotSize(boolean dynamicDotSize) {
			useLegacyCircleSize = dynamicDotSize;
		}

		public static boolean isDynamicDotSize() {
			return useLegacyCircleSize;
		}
	}

	/**
	 * Makes the two score radio buttons exclusive; none is selected until the user clicks one, so
	 * opening the panel does not change the weighting.
	 */
	private final ButtonGroup radioGroup = new ButtonGroup();
	public DotClusteringPanel() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel lblNewLabel = new JLabel("Clustering radius:");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 0;
		add(lblNewLabel, gbc_lblNewLabel);
		
		JSpinner spinner = new JSpinner();
		// SpinnerNumberModel throws IllegalArgumentException if the current radius is outside 1 to
		// 500, so an out-of-range radius stops the panel from being built.
		spinner.setModel(new SpinnerNumberModel(ClusterRadiusSettings.getRadius(), 1, 500, 1));
		spinner.setToolTipText("Number of nearby dots that can be clustered from each side 1=neighbours only");
		GridBagConstraints gbc_spinner = new GridBagConstraints();
		gbc_spinner.fill = GridBagConstraints.HORIZONTAL;
		gbc_spinner.insets = new Insets(0, 0, 5, 0);
		gbc_spinner.gridx = 1;
		gbc_spinner.gridy = 0;
		spinner.addChangeListener(e-> {
			// The model is built from int values, so getValue returns an Integer that unboxes
			// here.
			ClusterRadiusSettings.setRadius((int) spinner.getValue());
		});
		add(spinner, gbc_spinner);
		
		JLabel lblClusteringYMultiplier = new JLabel("Clustering Y multiplier:");
		GridBagConstraints gbc_lblClusteringYMultiplier = new GridBagConstraints();
		gbc_lblClusteringYMultiplier.anchor = GridBagConstraints.EAST;
		gbc_lblClusteringYMultiplier.insets = new Insets(0, 0, 5, 5);
		gbc_lblClusteringYMultiplier.gridx = 0;
		gbc_lblClusteringYMultiplier.gridy = 1;
		add(lblClusteringYMultiplier, gbc_lblClusteringYMultiplier);
		
		JSpinner spinnerYMultiplier = new JSpinner();
		// The range is 0.001 to 10000 with 0.001 steps, and the model holds Double values, which
		// the listener below unboxes.
		spinnerYMultiplier.setModel(new SpinnerNumberModel(YMultiplierSettings.getYMultiplier(), 0.001, 10000.0, 0.001));
		spinnerYMultiplier.addChangeListener(e-> {
			YMultiplierSettings
		           .setYMultiplier((double) spinnerYMultiplier.getValue());
		});
		spinnerYMultiplier.setToolTipText("More aggressive Y axis clustering if <1, less aggressive if >1");
		GridBagConstraints gbc_spinnerYMultiplier = new GridBagConstraints();
		gbc_spinnerYMultiplier.insets = new Insets(0, 0, 5, 0);
		gbc_spinnerYMultiplier.fill = GridBagConstraints.HORIZONTAL;
		gbc_spinnerYMultiplier.gridx = 1;
		gbc_spinnerYMultiplier.gridy = 1;
		add(spinnerYMultiplier, gbc_spinnerYMultiplier);
		
		JRadioButton rdbtnRadiusScore = new JRadioButton("RadiusScore");
		radioGroup.add(rdbtnRadiusScore);
		rdbtnRadiusScore.addActionListener(e->{
			YMultiplierSettings.selectRadiusScore();
		});
		GridBagConstraints gbc_rdbtnRadiusScore = new GridBagConstraints();
		gbc_rdbtnRadiusScore.anchor = GridBagConstraints.WEST;
		gbc_rdbtnRadiusScore.insets = new Insets(0, 0, 5, 0);
		gbc_rdbtnRadiusScore.gridwidth = 2;
		gbc_rdbtnRadiusScore.gridx = 0;
		gbc_rdbtnRadiusScore.gridy = 2;
		add(rdbtnRadiusScore, gbc_rdbtnRadiusScore);
		
		JRadioButton rdbtnSpheresatanglescore = new JRadioButton("SpheresAtAngleScore");
		radioGroup.add(rdbtnSpheresatanglescore);
		rdbtnSpheresatanglescore.addActionListener(e->{
			YMultiplierSettings.selectSpheresAtAngleScore();
		});
		GridBagConstraints gbc_rdbtnSpheresAtAngle = new GridBagConstraints();
		gbc_rdbtnSpheresAtAngle.insets = new Insets(0, 0, 5, 0);
		gbc_rdbtnSpheresAtAngle.anchor = GridBagConstraints.WEST;
		gbc_rdbtnSpheresAtAngle.gridwidth = 2;
		gbc_rdbtnSpheresAtAngle.gridx = 0;
		gbc_rdbtnSpheresAtAngle.gridy = 3;
		add(rdbtnSpheresatanglescore, gbc_rdbtnSpheresAtAngle);
		
		// The box starts from the current shared flag, so it shows whatever another panel or code
		// set last.
		JCheckBox chckbxDynamicDotSize = new JCheckBox("Dynamic dot size", DynamicDotSizeSettings.isDynamicDotSize());
		chckbxDynamicDotSize.addActionListener(e->{
			DynamicDotSizeSettings.setDynamicDotSize(chckbxDynamicDotSize.isSelected());
		});
		GridBagConstraints gbc_chckbxNewCheckBox = new GridBagConstraints();
		gbc_chckbxNewCheckBox.gridwidth = 2;
		gbc_chckbxNewCheckBox.gridx = 0;
		gbc_chckbxNewCheckBox.gridy = 4;
		add(chckbxDynamicDotSize, gbc_chckbxNewCheckBox);
	
	}


	@Override
	public String[] getMenuPath() {
		return new String[]{"Dots", "Clustering"};
	}


	@Override
	public JPanel getPanel() {
		// Returns this same instance on every call, so repeated menu choices show one panel with
		// the values it already holds.
		return this;
	}
	
}
