/*
 * Builds a dialog that edits an item's style in place: every control writes straight into the
 * object returned by getSource(), so changes apply at once. The line color row is added for every
 * item. Line width and line type are added for everything except TextAnnotation, a text field only
 * for TextAnnotation, and fill color only for RectangleBase. "Save and close" only hides the
 * dialog, because the edits are already stored by then.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import velox.colors.ColorsChangedListener;
import velox.gui.colors.ColorsConfigItem;

@SuppressWarnings("serial")
public class StyleDialog extends BaseDialog {
	private JTextField textField;

	public StyleDialog(final ItemSource shape, final JFrame owner) {
		super(owner, true, true);
		// Every shape passed in must be a AbstractBookmapItem, or this cast throws ClassCastException.
		final AbstractBookmapItem styledShape = (AbstractBookmapItem) shape;
		{
			GridBagLayout layout = new GridBagLayout();
			// The outer grid puts the style panel in row 0 and the button row in row 2.
			layout.columnWidths = new int[] { 0, 0 };
			layout.rowHeights = new int[] { 0, 0, 0, 0 };
			layout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
			layout.rowWeights = new double[] { 1.0, 1.0, 0.0, Double.MIN_VALUE };
			getContentPane().setLayout(layout);
		}
		{
			JPanel styleSettingsPanel = new JPanel();
			styleSettingsPanel.setBorder(new TitledLineBorder("Style",
					TitledLineBorder.TITLE_POSITION));
			GridBagConstraints panelGbc = new GridBagConstraints();
			panelGbc.insets = new Insets(5, 5, 5, 5);
			panelGbc.fill = GridBagConstraints.BOTH;
			panelGbc.gridx = 0;
			panelGbc.gridy = 0;
			getContentPane().add(styleSettingsPanel, panelGbc);
			GridBagLayout layout = new GridBagLayout();
			// Three columns. Line color goes in row 0, fill color in row 1, width in row 2, line
			// type in row 4 and text in row 5.
			layout.columnWidths = new int[] { 0, 0, 0, 0 };
			layout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			layout.columnWeights = new double[] { 1.0, 1.0, 1.0, Double.MIN_VALUE };
			layout.rowWeights = new double[] { 1.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
			styleSettingsPanel.setLayout(layout);
			{
				// Adapter that reads and writes the item's lineColor. Its addColorChangeListener
				// does nothing, so no listener is ever stored.
				ColorSetting colorSetting = new ColorSetting() {
					@Override
					public void setColor(final Color color) {
						styledShape.getSource().lineColor = color;
					}

					@Override
					public Color getColor() {
						return styledShape.getSource().lineColor;
					}

					public void addColorChangeListener(final ColorsChangedListener listener) {
					}
				};
				ColorsConfigItem configItem = new ColorChooserConfigItem("Line color",
						new DrawingStyle().lineColor, colorSetting, colorSetting, true);
				// Both color rows fix their label at 100 pixels wide while keeping its preferred
				// height.
				configItem.getLabel().setPreferredSize(
						new Dimension(100, configItem.getLabel().getPreferredSize().height));
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridwidth = 3;
				gbc.insets = new Insets(0, 0, 5, 0);
				gbc.fill = GridBagConstraints.BOTH;
				gbc.gridx = 0;
				gbc.gridy = 0;
				styleSettingsPanel.add(configItem, gbc);
			}
			// Text annotations get no width or line-type controls.
			if (!(shape instanceof TextAnnotation)) {
				{
					JLabel label = new JLabel("Line width:");
					GridBagConstraints gbc = new GridBagConstraints();
					gbc.anchor = GridBagConstraints.WEST;
					gbc.insets = new Insets(5, 10, 5, 5);
					gbc.gridx = 0;
					gbc.gridy = 2;
					styleSettingsPanel.add(label, gbc);
				}
				{
					JSpinner spinner = new JSpinner();
					// The spinner starts at the item's current width, limited to 1 through 15 in
					// steps of 1. SpinnerNumberModel throws IllegalArgumentException if the
					// starting width is outside that range.
					spinner.setModel(new SpinnerNumberModel(styledShape.getSource().width, 1, 15, 1));
					GridBagConstraints gbc = new GridBagConstraints();
					gbc.fill = GridBagConstraints.HORIZONTAL;
					gbc.insets = new Insets(5, 0, 5, 5);
					gbc.gridx = 1;
					gbc.gridy = 2;
					styleSettingsPanel.add(spinner, gbc);
					spinner.addChangeListener(event -> {
						// The int cast holds because a model built from int arguments holds
						// Integer values.
						styledShape.getSource().width = (int) spinner.getValue();
					});
				}
				final JButton openFileButton = new JButton("Apply");
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.insets = new Insets(5, 0, 5, 0);
				gbc.gridx = 2;
				gbc.gridy = 2;
				styleSettingsPanel.add(openFileButton, gbc);
				{
					JLabel label = new JLabel("Line type:");
					GridBagConstraints gbc2 = new GridBagConstraints();
					gbc2.anchor = GridBagConstraints.WEST;
					gbc2.insets = new Insets(5, 10, 5, 5);
					gbc2.gridx = 0;
					gbc2.gridy = 4;
					styleSettingsPanel.add(label, gbc2);
				}
				{
					final JComboBox<DrawingStyle.LineStyle> comboBox = new JComboBox<DrawingStyle.LineStyle>();
					// This listener is attached before the model and selection are set.
					comboBox.addActionListener(e -> {
						styledShape.getSource().lineStyle = (DrawingStyle.LineStyle) comboBox
								.getSelectedItem();
					});
					comboBox.setModel(new DefaultComboBoxModel<DrawingStyle.LineStyle>(
							DrawingStyle.LineStyle.values()));
					// Shows the current line style. The listener is already attached, so the
					// resulting action event writes that same value back.
					comboBox.setSelectedItem(styledShape.getSource().lineStyle);
					GridBagConstraints comboGbc = new GridBagConstraints();
					comboGbc.gridwidth = 2;
					comboGbc.insets = new Insets(5, 0, 5, 0);
					comboGbc.fill = GridBagConstraints.HORIZONTAL;
					comboGbc.gridx = 1;
					comboGbc.gridy = 4;
					styleSettingsPanel.add(comboBox, comboGbc);
				}
			}
			if (shape instanceof TextAnnotation) {
				{
					JLabel label = new JLabel("Text:");
					GridBagConstraints gbc = new GridBagConstraints();
					gbc.anchor = GridBagConstraints.WEST;
					gbc.insets = new Insets(5, 10, 5, 5);
					gbc.gridx = 0;
					gbc.gridy = 5;
					styleSettingsPanel.add(label, gbc);
				}
				final TextAnnotation annotation = (TextAnnotation) shape;
				textField = new JTextField();
				// Copies the whole field into the annotation on every insert, removal or attribute
				// change, so the text follows each keystroke.
				textField.getDocument().addDocumentListener(new DocumentListener() {
					@Override
					public void removeUpdate(final DocumentEvent e) {
						update();
					}

					@Override
					public void insertUpdate(final DocumentEvent e) {
						update();
					}

					@Override
					public void changedUpdate(final DocumentEvent e) {
						update();
					}

					private void update() {
						annotation.setText(textField.getText());
					}
				});
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridwidth = 2;
				gbc.insets = new Insets(0, 0, 5, 0);
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.gridx = 1;
				gbc.gridy = 5;
				styleSettingsPanel.add(textField, gbc);
				textField.setColumns(10);
				// Filling the field goes through the listener above, which writes the annotation's
				// own text back to it.
				textField.setText(annotation.getText());
			}
			if (shape instanceof RectangleBase) {
				// Same adapter pattern as the line color, but for fillColor.
				ColorSetting colorSetting = new ColorSetting() {
					@Override
					public void setColor(final Color color) {
						styledShape.getSource().fillColor = color;
					}

					@Override
					public Color getColor() {
						return styledShape.getSource().fillColor;
					}

					public void addColorChangeListener(final ColorsChangedListener listener) {
					}
				};
				ColorsConfigItem configItem = new ColorChooserConfigItem("Fill color",
						new DrawingStyle().fillColor, colorSetting, colorSetting, false);
				configItem.getLabel().setPreferredSize(
						new Dimension(100, configItem.getLabel().getPreferredSize().height));
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.insets = new Insets(0, 0, 5, 0);
				gbc.gridwidth = 3;
				gbc.fill = GridBagConstraints.BOTH;
				gbc.gridx = 0;
				gbc.gridy = 1;
				styleSettingsPanel.add(configItem, gbc);
			}
		}
		{
			JPanel buttonsPanel = new JPanel();
			((FlowLayout) buttonsPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 0;
			gbc.gridy = 2;
			getContentPane().add(buttonsPanel, gbc);
			JButton acceptButton = new JButton("Save and close");
			// Only hides the dialog, because every control has already written its value.
			acceptButton.addActionListener(event -> {
				setVisible(false);
			});
			buttonsPanel.add(acceptButton);
			// Pressing Enter in the dialog triggers this button.
			getRootPane().setDefaultButton(acceptButton);
		}
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Sizes the dialog to the preferred sizes of the components that were added.
		pack();
	}
}
