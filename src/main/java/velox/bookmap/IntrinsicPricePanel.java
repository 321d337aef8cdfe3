/*
 * Settings panel for the intrinsic market price study, with a spinner for the hypothetical order
 * size and a button for the line color. The spinner works in units divided by the instrument's
 * size multiplier, while settings store the size as the rounded product, so each edit is saved,
 * converted back and shown again through refresh. Color edits go through ColorPickAction and
 * ColorConfirmAction, which store the color in ColorManager and call refresh(false).
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import velox.bookmap.FeatureFlags.ChartOptionsFlags;
import velox.config.beans.ChartSettings;

public class IntrinsicPricePanel extends AbstractSectionPanel implements StudyPanel {
    private JSpinner sizeSpinner;
    JButton colorButton;
    private MainWindow controller;
    private ChartSettings settings;
    final JColorChooser colorChooser = new JColorChooser();
    /**
     * Holds the instrument's size multiplier, not a price tick; the spinner shows the stored size
     * divided by it.
     */
    private double tickSize;

    public IntrinsicPricePanel(BookMapChart bookMapChart, ChartSettings chartSettings) {
        super(chartSettings.getStudies().getIntrinsicMarketPrice().isActive() && ChartOptionsFlags.intrinsicPriceEnabled);
        setSize(300, 210);
        this.controller = bookMapChart;
        this.settings = chartSettings;
        this.tickSize = bookMapChart.getProvider().getInstrument(bookMapChart.getSymbol()).instrumentInfo.sizeMultiplier;
        createControls();
        bindListeners();
        layoutComponents();
    }

    private void createControls() {
        // The spinner value is the stored size divided by the multiplier. Its minimum and step are
        // both one stored unit, and it is capped at 50000 spinner units. E.g. with a multiplier of
        // 0.5, a stored size of 10 shows as 20 and the step is 2.
        this.sizeSpinner = TimerFactory.createSpinner(this.settings.getStudies().getIntrinsicMarketPrice().getMarketOrderSize() / this.tickSize, 1.0d / this.tickSize, 50000.0d, 1.0d / this.tickSize, this.tickSize);
        // Matches the spinner's preferred size so the two grid rows line up.
        this.colorButton = new JButton() {
            @Override
            public Dimension getPreferredSize() {
                return IntrinsicPricePanel.this.sizeSpinner.getPreferredSize();
            }
        };
        this.colorButton.setBackground(getLineColor());
        // An empty preview panel replaces the chooser's default preview.
        this.colorChooser.setPreviewPanel(new JPanel());
    }

    private void bindListeners() {
        this.sizeSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                // Converts back to stored units by multiplying and rounding to an int, e.g. 20 *
                // 0.5 gives 10. refresh then writes the rounded value back into the spinner.
                IntrinsicPricePanel.this.settings.getStudies().getIntrinsicMarketPrice().setMarketOrderSize((int) Math.round(((Double) IntrinsicPricePanel.this.sizeSpinner.getValue()).doubleValue() * IntrinsicPricePanel.this.tickSize));
                IntrinsicPricePanel.this.refresh(true);
            }
        });
        this.colorButton.setAction(new ColorPickAction(this));
    }

    private void layoutComponents() {
        setLayout(new GridBagLayout());
        Insets insets = new Insets(5, 5, 5, 5);
        add(new JLabel("Size of hypothetical market order:"), new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, 10, 2, insets, 0, 0));
        add(this.sizeSpinner, new GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d, 10, 2, insets, 0, 0));
        add(new JLabel("Line color:"), new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d, 10, 2, insets, 0, 0));
        add(this.colorButton, new GridBagConstraints(1, 1, 1, 1, 0.0d, 0.0d, 10, 2, insets, 0, 0));
        // A filler box with full weight in both directions takes the spare space, keeping the two
        // rows packed together.
        add(Box.createVerticalBox(), new GridBagConstraints(0, 2, 2, 1, 1.0d, 1.0d, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Saves first, then resyncs the spinner from the stored size. If rounding changed the value,
     * the spinner fires its listener once more. z chooses between relayoutAndUpdate and a plain refresh.
     */
    final void refresh(boolean z) {
        SettingsManager.getInstance().saveChartSettings(this.settings);
        this.sizeSpinner.setValue(this.settings.getStudies().getIntrinsicMarketPrice().getMarketOrderSize() / this.tickSize);
        this.colorButton.setBackground(getLineColor());
        if (z) {
            this.controller.relayoutAndUpdate();
        } else {
            this.controller.refresh();
        }
    }

    final Color getLineColor() {
        return ColorManager.getInstance().getColor("Intrinsic market price");
    }

    @Override
    public boolean isAvailable() {
        return ChartOptionsFlags.intrinsicPriceEnabled;
    }

    @Override
    public void setActive(boolean z) {
        // Stores the new state in the study settings, then saves and relayouts through
        // refresh(true).
        super.setActive(z);
        this.settings.getStudies().getIntrinsicMarketPrice().setActive(z);
        refresh(true);
    }

    @Override
    public String getStudyName() {
        return "Intrinsic Market Price";
    }

    @Override
    public String getDescription() {
        return "Calculates intrinsic price based on hypothetical market order size and current order orderbook. For more information <a href='https://help.vendor.example/api/v1/redirect/studies/intrinsic' style=\"color: #FFFFFF\">click here</a>.";
    }

    public JPanel getPanel() {
        return this;
    }

    @Override
    public JComponent getComponent() {
        return getPanel();
    }
}
