/*
 * Dialog that edits a chart's RecenterSettings object in place. Each slider, spinner or radio
 * button writes its new value into the settings immediately and calls the listener's onChanged, so
 * there is no apply or cancel step. buildUi creates the controls from the current settings and
 * selects the radio for the stored tolerance mode. It then calls updateEnabledState, so only the
 * active last-price mode's label and control are enabled. The auto-mode slider is not touched by
 * updateEnabledState.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import velox.common.Utils;
import velox.config.beans.BookMapGlTableSettings;

public class RecenterOptionsDialog extends BaseDialog {

    public interface RecenterListener {
        /**
         * Called with no arguments after every edit, so the listener must read the shared settings
         * object itself.
         */
        void onChanged();
    }

    /**
     * The controls mutate this instance directly; no copy is kept for reverting.
     */
    private BookMapGlTableSettings.RecenterSettings settings;
    private RecenterListener listener;
    private JSlider autoToleranceSlider;
    private JLabel autoToleranceLabel;
    private JSlider lastPriceToleranceSlider;
    private JSpinner absoluteToleranceSpinner;
    private JLabel lastPricePercentLabel;
    private JLabel lastPriceAbsoluteLabel;
    private JRadioButton percentageRadio;
    private JRadioButton absoluteRadio;

    public RecenterOptionsDialog(Frame owner, String instrument, BookMapGlTableSettings.RecenterSettings settings, RecenterListener listener) {
        super(owner, false);
        // Disposing on close needs no save step, because every change has already been written
        // into settings.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.listener = listener;
        this.settings = settings;
        setTitle(instrument + " chart recenter options");
        setResizable(false);
        // The UI is built before pack so that pack sizes the complete content.
        buildUi();
        pack();
    }

    private void buildUi() {
        // On a JDialog, setLayout and add are forwarded to the content pane.
        setLayout(new GridBagLayout());
        {
            GridBagConstraints c18 = new GridBagConstraints();
            c18.gridx = 0;
            c18.gridy = 0;
            c18.fill = GridBagConstraints.HORIZONTAL;
            c18.insets = new Insets(5, 5, 5, 5);
            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(new TitledLineBorder("Auto mode tolerance settings", TitledLineBorder.DEFAULT_STYLE));
            add(panel, c18);
            {
                autoToleranceLabel = new JLabel("Percentage tolerance (%) : ");
                // The stored value goes through Utils.clamp with the same 0 and 100 bounds as the
                // slider. The listener is attached only after construction, so building the slider
                // does not write settings.
                autoToleranceSlider = new JSlider(0, 100, Utils.clamp(settings.getAutoPercentageToleranceValue(), 0, 100));
                // JSlider fires while the user drags, so onChanged runs for each intermediate
                // value, not only on release.
                autoToleranceSlider.addChangeListener(e -> {
                    settings.setAutoPercentageToleranceValue(autoToleranceSlider.getValue());
                    listener.onChanged();
                });
                configureTicks(autoToleranceSlider);

                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 0;
                c.insets = new Insets(5, 5, 5, 5);
                c.fill = GridBagConstraints.HORIZONTAL;
                panel.add(autoToleranceLabel, c);

                c = new GridBagConstraints();
                c.gridx = 1;
                c.gridy = 0;
                c.insets = new Insets(5, 5, 5, 5);
                c.fill = GridBagConstraints.HORIZONTAL;
                panel.add(autoToleranceSlider, c);
            }
        }
        {
            GridBagConstraints c18 = new GridBagConstraints();
            c18.gridx = 0;
            c18.gridy = 1;
            c18.fill = GridBagConstraints.HORIZONTAL;
            c18.insets = new Insets(5, 5, 5, 5);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(new TitledLineBorder("Last price mode tolerance settings", TitledLineBorder.DEFAULT_STYLE));
            add(panel, c18);

            {
                lastPricePercentLabel = new JLabel("Percentage tolerance (%) : ");
                lastPriceAbsoluteLabel = new JLabel("Absolute tolerance (levels) : ");

                // The group keeps the two radios exclusive. Their ActionListeners run on user
                // clicks, not on the setSelected calls below.
                ButtonGroup group = new ButtonGroup();
                absoluteRadio = new JRadioButton("Absolute: ");
                absoluteRadio.addActionListener(e -> {
                    settings.setToleranceMode(BookMapGlTableSettings.RecenterSettings.ToleranceMode.ABSOLUTE);
                    listener.onChanged();
                    updateEnabledState();
                });
                percentageRadio = new JRadioButton("Percentage: ");
                percentageRadio.addActionListener(e -> {
                    settings.setToleranceMode(BookMapGlTableSettings.RecenterSettings.ToleranceMode.PERCENTAGE);
                    listener.onChanged();
                    updateEnabledState();
                });
                group.add(absoluteRadio);
                group.add(percentageRadio);


                lastPriceToleranceSlider = new JSlider(0, 100, Utils.clamp(settings.getCurrentPercentageToleranceValue(), 0, 100));
                lastPriceToleranceSlider.addChangeListener(e -> {
                    settings.setCurrentPercentageToleranceValue(lastPriceToleranceSlider.getValue());
                    listener.onChanged();
                });
                configureTicks(lastPriceToleranceSlider);

                // absolute tolerance is limited to 0..99 levels
                absoluteToleranceSpinner = new JSpinner(new SpinnerNumberModel(Utils.clamp(settings.getCurrentAbsoluteToleranceValue(), 0, 99), 0, 99, 1));
                // The model was built from ints, so getValue returns an Integer and the cast
                // holds.
                absoluteToleranceSpinner.addChangeListener(e -> {
                    settings.setCurrentAbsoluteToleranceValue((Integer) absoluteToleranceSpinner.getValue());
                    listener.onChanged();
                });

                // setSelected does not fire ActionListeners, so opening the dialog neither
                // rewrites the mode nor calls onChanged. Any mode other than the two handled
                // aborts construction with IllegalArgumentException.
                switch (settings.getToleranceMode()) {
                    case ABSOLUTE:
                        absoluteRadio.setSelected(true);
                        break;
                    case PERCENTAGE:
                        percentageRadio.setSelected(true);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown tolerance mode " + settings.getToleranceMode());

                }
                //Absolute
                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 0;
                    // Spanning both columns gives the radio a row of its own above its label and
                    // control.
                    c.gridwidth = 2;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.insets = new Insets(5, 5, 5, 5);
                    panel.add(absoluteRadio, c);
                }

                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 1;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.insets = new Insets(5, 5, 5, 5);
                    panel.add(lastPriceAbsoluteLabel, c);
                }

                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 1;
                    c.gridy = 1;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.insets = new Insets(5, 5, 5, 5);
                    panel.add(absoluteToleranceSpinner, c);
                }

                //Percentage
                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 2;
                    c.gridwidth = 2;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.insets = new Insets(5, 5, 5, 5);
                    panel.add(percentageRadio, c);
                }

                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 3;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.insets = new Insets(5, 5, 5, 5);
                    panel.add(lastPricePercentLabel, c);
                }

                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 1;
                    c.gridy = 3;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.insets = new Insets(5, 5, 5, 5);
                    panel.add(lastPriceToleranceSlider, c);
                }
            }
        }
        // Must run after both radios and all last-price controls exist, since it reads and updates
        // each of them.
        updateEnabledState();
    }

    private void configureTicks(JSlider slider) {
        // On the 0..100 sliders this gives labelled major ticks at 0, 20, 40, 60, 80 and 100, plus
        // minor ticks every 5.
        slider.setMajorTickSpacing(20);
        slider.setMinorTickSpacing(5);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
    }


    private void updateEnabledState() {
        // buildUi selects exactly one radio and the group keeps them exclusive. So one last-price
        // control is enabled and the other disabled.
        boolean enableCurrentPercentage = percentageRadio.isSelected();
        boolean enableCurrentAbsolute = absoluteRadio.isSelected();
        lastPriceAbsoluteLabel.setEnabled(enableCurrentAbsolute);
        absoluteToleranceSpinner.setEnabled(enableCurrentAbsolute);
        // Only the enabled label gets a tooltip; setting null removes it from the disabled one.
        lastPriceAbsoluteLabel.setToolTipText(enableCurrentAbsolute ? "Number of levels last price move before chart is recentered" : null);
        lastPricePercentLabel.setEnabled(enableCurrentPercentage);
        lastPriceToleranceSlider.setEnabled(enableCurrentPercentage);
        lastPricePercentLabel.setToolTipText(enableCurrentPercentage ? "Percent of chart's height last price can move before chart is recentered" : null);
    }


}
