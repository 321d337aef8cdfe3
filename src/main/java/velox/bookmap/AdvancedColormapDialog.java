/*
 * Provides a non-resizable Swing dialog for tuning how the chart's heatmap maps order-book sizes
 * to colour: contrast, highlight and brightness sliders, upper and lower cut-offs given as
 * percentages or exact sizes, and automatic re-adjustment on recentering or on a timer.
 * loadSettings copies the AutoContrastSettings bean into the controls while the updating flag is
 * false, so listeners fired during loading neither save nor recompute. After loading, a control
 * change usually goes through saveSettings, which writes the bean and persists the chart settings,
 * and then applyContrast. applyContrast builds a histogram from the book sampler, rebins it
 * between the clipping points, shapes it with a piecewise-linear curve into a byte lookup table
 * and hands that to the chart. The exact-size text fields are validated on each key release and
 * repaired on focus loss, and the layout is built only on the first setVisible call.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.InternationalFormatter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.analysis.UnivariateFunction;

import velox.api.layer1.common.Log;
import velox.api.layer1.providers.data.Combination;
import velox.common.Utils;
import velox.config.beans.AutoContrastSettings;
import velox.config.beans.ChartSettings;

public class AdvancedColormapDialog extends BaseDialog implements ChangeListener {
    /**
     * Set by initLayout so the layout is built only once, however often the dialog is shown.
     */
    private boolean built = false;
    private JCheckBox recenteringCheckBox;
    private JCheckBox timedCheckBox;
    private JComboBox<String> intervalCombo;
    private JSlider splitSlider;
    private JSlider middleSlider;
    private JSlider contrastSlider;
    private JSlider highlightSlider;
    private JSlider brightnessSlider;
    private JPanel upperCutOffPanel;
    private JPanel lowerCutOffPanel;
    private JCheckBox exactWhiteBox;
    private JCheckBox exactBlackBox;
    private JSlider upperCutOffSlider;
    private JSlider lowerCutOffSlider;
    private IconTextFieldPanel whiteCutOffField;
    private IconTextFieldPanel blackCutOffField;
    /**
     * Its getPrice value for the symbol is used as a multiplier: applyContrast scales exact
     * cut-offs by it into integer sizes, and normalizeWhiteCutOff uses its reciprocal as the
     * smallest step.
     */
    private final BookmapApi multiplierSource;
    private final BookMapChart chartController;
    private final String symbol;
    /**
     * Replaced on every rescheduleAutoAdjust call, because a cancelled java.util.Timer cannot take
     * new tasks.
     */
    private Timer autoTimer;
    private final ChartSettings chartSettings;
    private final AutoContrastSettings contrastSettings;
    private JButton restoreButton;
    /**
     * False while loadSettings pushes stored values into the controls. saveSettings and
     * applyContrast return at once while it is false, so listeners fired by programmatic setValue
     * or setSelected calls do not write half-loaded state back into the bean.
     */
    private boolean updating = false;
    /**
     * Read together with the heatmap study's own extended flag to decide whether the histogram
     * uses every row or only the depth-grid indices.
     */
    private final boolean showExtended;
    private JCheckBox lowerCutOffToolbarBox;
    /**
     * Read once at construction. Its base-10 logarithm sets how many fraction digits the cut-off
     * fields show, and initComponents throws if it is not close to a power of ten.
     */
    private final double multiplier;

    /**
     * Order matters here. multiplier must be read before initComponents, which sizes the field
     * precision from it. Controls must exist before loadSettings fills them. The action and slider
     * listeners are attached after loading, so values set during loading do not trigger them.
     */
    public AdvancedColormapDialog(BookmapApi bookmapApi, Frame owner, final BookMapChart chartController,
                                  ChartSettings chartSettings, boolean showExtended) {
        super(owner, VersionInfo.legacy);
        this.multiplierSource = bookmapApi;
        this.chartController = chartController;
        this.symbol = this.chartController.getSymbol();
        this.chartSettings = chartSettings;
        this.contrastSettings = chartSettings.getAutoContrast();
        this.showExtended = showExtended;
        this.multiplier = bookmapApi.getPrice(symbol);

        // Stores the current global colour scheme in the auto-contrast settings before they are
        // loaded into the controls.
        this.contrastSettings.setColorScheme(ColorManager.getInstance().getColorScheme());
        initComponents();
        setTitle("Advanced Colormap Settings");
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        // Matches the interval combo to the timed box. The overridden setSelected in
        // initComponents keeps the two in sync after that.
        intervalCombo.setEnabled(timedCheckBox.isSelected());

        loadSettings();

        recenteringCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            }
        });

        // Saving first records the new timed flag. rescheduleAutoAdjust then either cancels the
        // timer or starts a new one at the chosen interval.
        timedCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
                intervalCombo.setEnabled(timedCheckBox.isSelected());
                rescheduleAutoAdjust();
            }
        });

        // A new interval takes effect only through a new timer. The old schedule cannot be changed
        // in place.
        intervalCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
                rescheduleAutoAdjust();
            }

        });

        this.contrastSlider.addChangeListener(this);
        this.splitSlider.addChangeListener(this);
        this.middleSlider.addChangeListener(this);
        this.highlightSlider.addChangeListener(this);
        this.brightnessSlider.addChangeListener(this);
        this.upperCutOffSlider.addChangeListener(this);
        this.lowerCutOffSlider.addChangeListener(this);
        // A second listener on the lower slider mirrors each value to the toolbar's trade control
        // panel. This includes values set through setLowerCutOff.
        this.lowerCutOffSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                chartController.getToolbar().getTradeControlPanel().setContrastValue(lowerCutOffSlider.getValue(), true);
            }
        });

        // On leaving the field, text that fails validation is replaced by a repaired value, so
        // invalid text does not stay in the field.
        this.whiteCutOffField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (!validateWhiteCutOff().first)
                    normalizeWhiteCutOff();
            }
        });

        // Validates after every keystroke. Valid text is saved and applied at once. Invalid text
        // only shows the error icon and its message as a tooltip, and leaves the stored settings
        // unchanged.
        this.whiteCutOffField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                Combination<Boolean, String> validated = validateWhiteCutOff();
                if (validated.first) {
                    applyWhiteChange();
                    setFieldState(whiteCutOffField, false, "");
                } else {
                    setFieldState(whiteCutOffField, true, validated.second);
                }
            }
        });

        this.blackCutOffField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (!validateBlackCutOff().first)
                    normalizeBlackCutOff();
            }
        });

        this.blackCutOffField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                Combination<Boolean, String> result = validateBlackCutOff();
                if (result.first) {
                    applyBlackChange();
                    setFieldState(blackCutOffField, false, "");
                } else {
                    setFieldState(blackCutOffField, true, result.second);
                }
            }

        });

        // Starts the periodic adjustment if the loaded settings have the timed box selected.
        rescheduleAutoAdjust();

        if (!timedCheckBox.isSelected()) {
            adjustOnRecentering();
        }
        // Recomputes once more with refresh false, so the chart receives a table even when neither
        // automatic mode is enabled.
        applyContrast(false);
    }

    /**
     * A true state marks the field as an error with the error attribute and icon. False clears
     * both. An empty message removes the tooltip.
     */
    private void setFieldState(IconTextFieldPanel textField, boolean state, String errorString) {
        if (StringUtils.isEmpty(errorString)) {
            textField.setToolTipText(null);
        } else {
            textField.setToolTipText(errorString);
        }
        textField.setAttribute(state ? MessageType.ERROR : null);
        textField.setIcon(state ? BookmapUiDefaults.errorIcon : null);
    }

    private boolean isWhiteEmpty() {
        return this.isEmptyValue(this.whiteCutOffField);
    }

    private boolean isBlackEmpty() {
        return this.isEmptyValue(this.blackCutOffField);
    }

    /**
     * A lone "." counts as empty because the key filter allows typing it but it is not a parsable
     * number. This gives the "can not be empty" message instead of the invalid-characters one.
     */
    private boolean isEmptyValue(IconTextFieldPanel field) {
        String result = field.getText().trim();
        return result.isEmpty() || result.equals(".");
    }

    /**
     * Each call to the factory builds a US-locale formatter with exactly count fraction digits,
     * HALF_UP rounding and no grouping. With count 3, "0.2" is shown as "0.200".
     * setAllowsInvalid(true) lets partial entries stand while the user types.
     */
    private JTextField createCutOffField(int count) {
        JFormattedTextField field = new JFormattedTextField();
        field.setFormatterFactory(new JFormattedTextField.AbstractFormatterFactory() {
            @Override
            public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
                NumberFormat numberFormat = DecimalFormat.getInstance(Locale.US);
                numberFormat.setMinimumFractionDigits(count);
                numberFormat.setMaximumFractionDigits(count);
                numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                numberFormat.setGroupingUsed(false);
                InternationalFormatter formatter = new InternationalFormatter(
                        numberFormat);
                formatter.setAllowsInvalid(true);
                return formatter;
            }

        });

        // Lets through only digits, backspace and a single '.'. When count is 0, no '.' is allowed
        // at all. Text inserted without typing, such as by paste, is not filtered here, so the
        // validators still check isNumber.
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char keyChar = e.getKeyChar();
                if (keyChar == '.') {
                    if (field.getText().contains(".") || count == 0)
                        e.consume();
                } else if (keyChar != '\b' && (keyChar < '0' || keyChar > '9')) {
                    e.consume();
                }
            }
        });

        return field;
    }

    /**
     * Repairs the white field. Empty or non-numeric text restores the stored value. Otherwise the
     * typed white is clamped using the smallest step, which is 0.01 when the multiplier is 100.
     * For example, 2000000 becomes 1000000, 0 becomes 0.01, and white 5 with black 7 becomes 7.01.
     */
    private void normalizeWhiteCutOff() {
        double result;
        // Read before any branch runs, because applyBlackChange below saves settings and so stores
        // the current white field text into the bean.
        double wco = this.contrastSettings.getWhiteCutOff();
        this.whiteCutOffField.setToolTipText(null);
        if (this.isWhiteEmpty() || !this.isNumber(this.whiteCutOffField.getText())) {
            result = this.contrastSettings.getWhiteCutOff();
        } else {
            double white = Double.parseDouble(this.whiteCutOffField.getText());
            // This branch parses the black field text as a number.
            double black = Double.parseDouble(this.blackCutOffField.getText());
            double actualSize = 1.0D / this.multiplierSource.getPrice(this.symbol);
            if (white > 1000000.0D) {
                result = 1000000.0D;
            } else if (white <= 0.0D) {
                result = actualSize;
            } else if (black >= white && black < 1000000.0D) {
                result = black + actualSize;
            } else {
                this.normalizeBlackCutOff();
                this.applyBlackChange();
                result = wco;
            }
        }
        this.whiteCutOffField.setText(String.valueOf(result));
        setFieldState(whiteCutOffField, false, "");
        // Rewrites both fields with the formatter's fixed fraction digits. For example, the plain
        // double text "7.01" set above stays "7.01" at two digits.
        this.formatCutOffFields();
    }

    /**
     * Checks the white field only while its exact box is selected. Otherwise it always reports
     * valid. The checks run as an else-if chain, so the first failure supplies the message:
     * non-empty, numeric, at most 1000000, above 0, and above black when black is also exact.
     */
    private Combination<Boolean, String> validateWhiteCutOff() {
        boolean isValid = true;
        String errorString = "";
        if (this.exactWhiteBox.isSelected()) {
            String text = this.whiteCutOffField.getText();
            if (this.isWhiteEmpty()) {
                isValid = false;
                errorString = "White CutOff can not be empty";
            } else if (!this.isNumber(text)) {
                isValid = false;
                errorString = "Invalid characters were entered";
            } else {
                double result = Double.parseDouble(text);
                if (result > 1000000.0D) {
                    errorString = "Max value of White CutOff is 1000000";
                    isValid = false;
                } else if (result <= 0.0D) {
                    errorString = "White CutOff should be greater than 0";
                    isValid = false;
                } else if (this.exactBlackBox.isSelected() && Double.parseDouble(this.blackCutOffField.getText()) >= result) {
                    errorString = "White CutOff should be greater than Black CutOff";
                    isValid = false;
                }
            }
        }
        return new Combination<>(isValid, errorString);
    }

    /**
     * Repairs an invalid black entry. Unparsable or negative text falls back to the stored value.
     * With the exact box on, a value at or above the stored white becomes white minus 1, but not
     * below 0. The result is capped at 1000000.
     */
    private void normalizeBlackCutOff() {
        double result;
        double bco = this.contrastSettings.getBlackCutOff();

        if (this.isBlackEmpty() || !this.isNumber(this.blackCutOffField.getText())) {
            result = this.contrastSettings.getBlackCutOff();
        } else {
            result = Double.parseDouble(this.blackCutOffField.getText());
            if (result < 0.0D) {
                result = this.contrastSettings.getBlackCutOff();
            } else if (this.exactBlackBox.isSelected()) {
                // The comparison uses the stored white value, not the white field text. For
                // example, stored white 10 and typed black 12 give 9.
                if (result >= this.contrastSettings.getWhiteCutOff()) {
                    result = Math.max(0.0D, this.contrastSettings.getWhiteCutOff() - 1.0D);
                }

                if (result > 1000000.0D) {
                    result = 1000000.0D;
                }
            } else if (result > 1000000.0D) {
                result = 1000000.0D;
            }
        }
        // The plain double text written here, such as "9.0", is rewritten by formatCutOffFields
        // with the field's fraction digits, for example "9.00" when the multiplier is 100.
        this.blackCutOffField.setText(String.valueOf(result));
        setFieldState(blackCutOffField, false, "");
        this.blackCutOffField.setToolTipText(null);
        this.formatCutOffFields();
    }

    /**
     * Checks the black field only while its exact box is selected. Zero is accepted. Unlike the
     * white checks, these are separate ifs, so when two fail, the later message is the one
     * returned.
     */
    private Combination<Boolean, String> validateBlackCutOff() {
        boolean isValid = true;
        String errorString = "";
        if (this.exactBlackBox.isSelected()) {
            String text = this.blackCutOffField.getText();
            if (this.isBlackEmpty()) {
                isValid = false;
                errorString = "Black CutOff can not be empty";
            } else if (!this.isNumber(text)) {
                isValid = false;
                errorString = "Invalid characters were entered";
            } else {
                double result = Double.parseDouble(text);
                if (!this.exactWhiteBox.isSelected()) {
                    if (result < 0.0D) {
                        errorString = "Black CutOff should be greater than 0";
                        isValid = false;
                    }

                    if (result > 1000000.0D) {
                        errorString = "Black CutOff should be less than 1000000";
                        isValid = false;
                    }
                } else {
                    if (result < 0.0D) {
                        errorString = "Black CutOff should be greater than " + String.valueOf(0);
                        isValid = false;
                    }

                    // Compares with the white field text, and only when white is also exact. When
                    // white is a percentage, black has no relation to it to check.
                    if (result >= Double.parseDouble(this.whiteCutOffField.getText())) {
                        errorString = "Black CutOff should be less than White CutOff";
                        isValid = false;
                    }
                }
            }
        }
        return new Combination<>(isValid, errorString);
    }

    /**
     * Shared by every slider registered in the constructor. When both cut-offs are exact, black is
     * repaired before white because the white repair reads the black field. saveSettings then
     * parses valid numbers, and the recompute uses the stored values.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        if (this.exactWhiteBox.isSelected() && this.exactBlackBox.isSelected()) {
            this.normalizeBlackCutOff();
            this.normalizeWhiteCutOff();
        }
        this.saveSettings();
        this.applyContrast(true);
    }

    /**
     * Always cancels the previous timer first, so at most one periodic task is live. The first run
     * comes after 1 second, then every interval seconds: the item "30" gives 30000 ms. The task
     * runs on the timer's own thread, not the Swing event thread.
     */
    private void rescheduleAutoAdjust() {
        if (this.autoTimer != null)
            this.autoTimer.cancel();

        if (this.timedCheckBox.isSelected()) {
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    applyContrast(false);
                }

            };
            this.autoTimer = Utils.createTimer();
            long interval = Integer.parseInt((String) this.intervalCombo.getSelectedItem()) * 1000;
            this.autoTimer.schedule(task, 1000, interval);
        }
    }

    /**
     * Public entry point for callers that recenter the chart. It recomputes only when the
     * recentering box is selected.
     */
    public final void adjustOnRecentering() {
        if (this.recenteringCheckBox.isSelected()) {
            applyContrast(false);
        }
    }

    /**
     * Synchronized because both the timer thread and Swing listeners call it. It returns without
     * work while loading, when the upper slider is not above the lower one, or when the chart has
     * no model yet.
     */
    private synchronized void applyContrast(boolean refresh) {
        if (!this.updating || this.upperCutOffSlider.getValue() <= this.lowerCutOffSlider.getValue()) {
            return;
        }
        BookSampler bookSampler = this.chartController.getModel();
        if (bookSampler == null) {
            return;
        }
        double mult = this.multiplierSource.getPrice(this.symbol);

        boolean manualBlack = this.exactBlackBox.isSelected();
        boolean manualWhite = this.exactWhiteBox.isSelected();

        // Exact cut-offs are converted from the bean into integer sizes. Black 0.25 with a
        // multiplier of 100 gives 25. When white is not exact its size is 0 and is not used.
        int manualBlackSize = (int) Math.round(this.contrastSettings.getBlackCutOff() * mult);
        int manualWhiteSize = manualWhite ? (int) Math.round(this.contrastSettings.getWhiteCutOff() * mult) : 0;

        // The index is read once so that the rows fetched and the histogram built from them refer
        // to the same point.
        int startIndex = bookSampler.currentIndex;
        int[][] data = bookSampler.getRowsUpTo(startIndex);

        // When both flags are set, null is passed instead of the depth-grid index sets, so the
        // histogram covers every row.
        boolean useAllSensors = showExtended && chartSettings.getStudies().getHeatmap().isShowExtended();

        List<Integer> histogram = HistogramUtils.buildSparseHistogram(
                data,
                useAllSensors ? null : bookSampler.depthGrid.getIndices(true),
                useAllSensors ? null : bookSampler.depthGrid.getIndices(false),
                startIndex);

        // Each slider value in percent becomes a fraction. For example, 60 gives 0.6.
        final double highlights = 0.01D * this.splitSlider.getValue();
        final double brightness = 0.01D * this.contrastSlider.getValue();
        final double highlight = 0.01D * this.highlightSlider.getValue();
        final double brightnessTweak = 0.01D * this.brightnessSlider.getValue();
        // An exact cut-off is an absolute size. Otherwise it is a fraction: upper 95 gives (100 -
        // 95) * 0.01 = 0.05, and lower 10 gives 0.10.
        double highlightClippingPoint = manualWhite ? manualWhiteSize : (100 - this.upperCutOffSlider.getValue())
                * 0.01D;
        double shadowsClippingPoint = manualBlack ? manualBlackSize : (this.lowerCutOffSlider.getValue()) * 0.01D;

        if (highlightClippingPoint < 0.0D) {
            throw new RuntimeException("highlightsClippingPoint is negative =" + highlightClippingPoint
                    + " manualWhite=" + manualWhite + " manualWhiteSize=" + manualWhiteSize);
        } else if (shadowsClippingPoint < 0.0D) {
            throw new RuntimeException("shadowsClippingPoint is negative =" + shadowsClippingPoint + " manualBlack="
                    + manualBlack + " manualBlackSize=" + manualBlackSize);
        }

        // Clamps z to [0, 1] and maps it piecewise-linearly, with the breakpoint at highlight.
        // Below the breakpoint the slope is brightnessTweak. Above it, a line runs from
        // (highlight, brightnessTweak * highlight) to (1, 1). With highlight 0.5 and tweak 0.6:
        // 0.25 gives 0.15, 0.5 gives 0.3, 0.75 gives 0.65, and 1 gives 1. When highlight is 1, the
        // upper branch is never reached, so it never divides by zero.
        final UnivariateFunction uf = new UnivariateFunction() {

            @Override
            public double value(double z) {
                if (z < 0.0D)
                    return 0.0D;
                else if (z > 1.0D)
                    return 1.0D;

                double pz;
                if (z < highlight)
                    pz = brightnessTweak * z;
                else if (z > highlight)
                    pz = brightnessTweak * highlight + (z - highlight) * (1.0D - brightnessTweak * highlight)
                            / (1.0D - highlight);
                else {
                    pz = brightnessTweak * highlight;
                }

                return pz;
            }

        };

        // Starts at the histogram length and is raised to the exact white size when that is
        // larger, so the table covers the exact white cut-off.
        int maxPossibleWhiteSize = histogram.size();
        if (manualWhite) {
            maxPossibleWhiteSize = Math.max(manualWhiteSize, maxPossibleWhiteSize);
        }

        List<Integer> rebinned = CurveLookupBuilder.rebinHistogram(histogram, shadowsClippingPoint, manualBlack,
                highlightClippingPoint, manualWhite);

        // Pads the rebinned list so index manualWhiteSize exists. For example, size 800 with exact
        // white 1200 gets 401 zeros and reaches 1201. Sparse lists are lengthened in place. Lists
        // needing more than 500000 entries are first wrapped as sparse to avoid allocating every
        // zero.
        if (manualWhite && rebinned.size() < manualWhiteSize + 1) {
            int requiredSize = manualWhiteSize + 1;
            if (rebinned instanceof SparseList<?>) {
                SparseList<Integer> sl = (SparseList<Integer>) rebinned;
                sl.setLength(requiredSize);
            } else if (requiredSize > 500000) {
                rebinned = new SparseList<Integer>(rebinned, 0, false);
                SparseList<Integer> sl = (SparseList<Integer>) rebinned;
                sl.setLength(requiredSize);
            } else {
                ((ArrayList<Integer>) rebinned).ensureCapacity(requiredSize);
                ((ArrayList<Integer>) rebinned)
                        .addAll(Collections.nCopies(requiredSize - rebinned.size(), 0));
            }
        }

        // The resulting byte table replaces the chart's colour indexes. The refresh argument is
        // passed through unchanged.
        List<Byte> m = CurveLookupBuilder.buildCurveTable(rebinned, brightness, uf, shadowsClippingPoint,
                manualBlack, highlightClippingPoint, manualWhite, highlights, maxPossibleWhiteSize);

        this.chartController.setColorIndexes(m, refresh);
    }

    /**
     * Creates the controls and wires the listeners that keep them consistent with each other, and
     * builds the two cut-off panels. Adding the controls to the dialog is left to initLayout.
     */
    private void initComponents() {
        this.recenteringCheckBox = new JCheckBox("Adjust automatically on chart recentering");
        // Overriding setSelected keeps the interval combo's enabled state matched to the box for
        // programmatic selection too, which a plain action listener would not see.
        this.timedCheckBox = new JCheckBox("Adjust automatically every") {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
                intervalCombo.setEnabled(selected);
            }
        };

        this.lowerCutOffToolbarBox = new JCheckBox("Display lower cut-off slider on the toolbar");
        // The toolbar box's enabled state changes whenever the lower slider is enabled or
        // disabled. updateToolbarCutOff reads isEnabled, so that change is saved as well.
        lowerCutOffToolbarBox.addPropertyChangeListener("enabled", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                saveSettings();
            }

        });
        lowerCutOffToolbarBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            }

        });
        this.intervalCombo = new JComboBox<>(new String[]{"5", "10", "30", "120"});

        this.contrastSlider = new JSlider();
        this.splitSlider = new JSlider();
        this.middleSlider = new JSlider();
        this.highlightSlider = new JSlider();
        this.brightnessSlider = new JSlider();
        this.upperCutOffSlider = new JSlider();
        this.lowerCutOffSlider = new JSlider();

        // For example, a multiplier of 100 gives a log of 2 and a difference of 0, which passes. A
        // multiplier of 250 gives about 0.398 and throws.
        final double showDiff = Math.log10(multiplier) - Math.round(Math.log10(multiplier));
        if (showDiff > 0.0001D)
            throw new IllegalStateException("Multiplier " + multiplier + " is not power of 10, unexpected (delta = "
                    + showDiff + ")");
        // Make sure that size is not negative
        int zeros = Math.max(0, (int) Math.round(Math.log10(multiplier)));

        // Both fields show zeros fraction digits. A multiplier of 1000 gives 3, and a multiplier
        // below 1 gives 0, which also blocks typing '.'.
        this.whiteCutOffField = new IconTextFieldPanel(createCutOffField(zeros));
        this.blackCutOffField = new IconTextFieldPanel(createCutOffField(zeros));

        this.contrastSlider.setMajorTickSpacing(25);
        this.contrastSlider.setMinorTickSpacing(5);
        this.contrastSlider.setPaintLabels(true);
        this.contrastSlider.setPaintTicks(false);

        this.highlightSlider.setMajorTickSpacing(25);
        this.highlightSlider.setMinorTickSpacing(5);
        this.highlightSlider.setPaintLabels(true);
        this.highlightSlider.setPaintTicks(false);

        this.brightnessSlider.setMajorTickSpacing(25);
        this.brightnessSlider.setMinorTickSpacing(5);
        this.brightnessSlider.setPaintLabels(true);
        this.brightnessSlider.setPaintTicks(false);

        // The split range is 50 to 100, so setValue(0) is clamped to 50 by the slider's range
        // model. In the same way, the upper slider's setValue(0) is clamped to 80.
        this.splitSlider.setMinimum(50);
        this.splitSlider.setMaximum(100);
        this.splitSlider.setMajorTickSpacing(25);
        this.splitSlider.setMinorTickSpacing(5);
        this.splitSlider.setPaintLabels(false);
        this.splitSlider.setPaintTicks(false);
        this.splitSlider.setValue(0);

        this.middleSlider.setMajorTickSpacing(25);
        this.middleSlider.setMinorTickSpacing(5);
        this.middleSlider.setPaintLabels(true);
        this.middleSlider.setPaintTicks(false);
        this.middleSlider.setToolTipText("");
        this.middleSlider.setValue(0);

        this.upperCutOffSlider.setMajorTickSpacing(10);
        this.upperCutOffSlider.setMinimum(80);
        this.upperCutOffSlider.setMaximum(100);
        this.upperCutOffSlider.setMinorTickSpacing(1);
        this.upperCutOffSlider.setPaintLabels(true);
        this.upperCutOffSlider.setPaintTicks(false);
        this.upperCutOffSlider.setValue(0);

        // Keeps the upper slider at least 1 above the lower one. For example, upper moved to 80
        // while lower is 80 pulls lower down to 79.
        this.upperCutOffSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if ((upperCutOffSlider.getValue()
                        - lowerCutOffSlider.getValue()) < 1) {
                    if (upperCutOffSlider.getValue() > 1)
                        lowerCutOffSlider.setValue(upperCutOffSlider.getValue() - 1);
                    else {
                        upperCutOffSlider.setValue(1);
                        lowerCutOffSlider.setValue(0);
                    }
                }
            }
        });

        this.lowerCutOffSlider.setMajorTickSpacing(20);
        this.lowerCutOffSlider.setMaximum(80);
        this.lowerCutOffSlider.setMinorTickSpacing(1);
        this.lowerCutOffSlider.setPaintLabels(true);
        this.lowerCutOffSlider.setPaintTicks(false);
        this.lowerCutOffSlider.setValue(0);
        // The mirror of the upper rule. Lower moved to 80 while upper is 80 pushes upper up to 81.
        // The lower slider's maximum of 80 keeps that within the upper range.
        this.lowerCutOffSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if ((upperCutOffSlider.getValue() -
                        lowerCutOffSlider.getValue()) < 1) {
                    if (lowerCutOffSlider.getValue() < 99)
                        upperCutOffSlider.setValue(lowerCutOffSlider.getValue() + 1);
                    else {
                        upperCutOffSlider.setValue(100);
                        lowerCutOffSlider.setValue(99);
                    }
                }
            }

        });
        // Disabling the lower slider, which happens when black is exact, also disables the toolbar
        // box, which in turn hides the toolbar cut-off.
        this.lowerCutOffSlider.addPropertyChangeListener("enabled", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent e) {
                lowerCutOffToolbarBox.setEnabled(AdvancedColormapDialog.this.lowerCutOffSlider.isEnabled());
            }

        });
        this.exactWhiteBox = new JCheckBox("Exact size:");
        // Switches the white cut-off between the slider and the exact field. While loading,
        // saveSettings and applyContrast return early, but the repairs still rewrite the field
        // text.
        this.exactWhiteBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                upperCutOffSlider.setEnabled(!selected);
                whiteCutOffField.setEnabled(selected);
                if (exactBlackBox.isSelected()) {
                    normalizeBlackCutOff();
                    normalizeWhiteCutOff();
                }
                if (selected) {
                    // The validation result is not used here. The following applyWhiteChange saves
                    // the field text as it stands.
                    validateWhiteCutOff();
                    applyWhiteChange();
                } else {
                    applyContrast(true);
                    saveSettings();
                    String result = whiteCutOffField.getText().trim();
                    if (isWhiteEmpty() || Double.parseDouble(result) != contrastSettings.getWhiteCutOff()) {
                        whiteCutOffField.setText(String.valueOf(contrastSettings.getWhiteCutOff()));
                    }
                }
            }

        });

        this.exactBlackBox = new JCheckBox("Exact size:");
        // Same switch for the black cut-off, toggling the lower slider against the exact black
        // field.
        this.exactBlackBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                lowerCutOffSlider.setEnabled(!selected);
                blackCutOffField.setEnabled(selected);
                if (exactWhiteBox.isSelected()) {
                    normalizeBlackCutOff();
                    normalizeWhiteCutOff();
                }
                if (selected) {
                    validateBlackCutOff();
                    applyBlackChange();
                } else {
                    applyContrast(true);
                    saveSettings();
                    String result = blackCutOffField.getText().trim();
                    if (isBlackEmpty() || Double.parseDouble(result) != contrastSettings.getBlackCutOff()) {
                        blackCutOffField.setText(String.valueOf(contrastSettings.getBlackCutOff()));
                    }
                }
            }

        });

        this.restoreButton = new JButton("RESTORE");
        this.restoreButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                restoreDefaults(true);
            }

        });

        this.upperCutOffPanel = createUpperCutOffPanel();
        this.lowerCutOffPanel = createLowerCutOffPanel();
    }

    /**
     * advancedOnly chooses between resetting only the advanced colormap settings and resetting all
     * auto-contrast settings. The controls are then reloaded, the chart recomputed, and the result
     * persisted.
     */
    public void restoreDefaults(boolean advancedOnly) {
        if (advancedOnly) {
            this.contrastSettings.resetAdvancedColormapSettings();
        } else {
            this.contrastSettings.resetSettings();
        }
        this.loadSettings();
        this.applyContrast(true);
        SettingsManager.getInstance().saveChartSettings(this.chartSettings);
    }

    /**
     * Stacks the sections in one GridBag column, advancing y per row. The constraints object g is
     * reused, so insets, fill and anchor set for one row carry over to later rows until
     * reassigned. The split slider section appears only when the "colormap-split" setting is "1".
     * The cut-off panels are not added here. They are only made visible and are exposed through
     * getters.
     */
    private void initLayout() {
        if (built)
            return;
        built = true;

        int y = 0;
        JPanel mainPanel = (JPanel) this.getContentPane();
        mainPanel.setLayout(new GridBagLayout());

        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        GridBagConstraints g = new GridBagConstraints();

        g.fill = GridBagConstraints.BOTH;
        g.insets = new Insets(0, 1, 0, 0);
        g.gridx = 0;
        g.gridy = y;

        if ("1".equals(SettingsStore.getSetting("colormap-split"))) {
            JPanel pnlSplitSliders = new JPanel(new BorderLayout());
            pnlSplitSliders.setBorder(new TitledLineBorder(""));
            splitSlider.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
            pnlSplitSliders.add(splitSlider);
            g.gridy = y;
            mainPanel.add(pnlSplitSliders, g);
            ++y;

            JTextArea help = new JTextArea("");
            help.setWrapStyleWord(true);
            help.setLineWrap(true);
            help.setEditable(false);
            help.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
            g.gridy = y;
            mainPanel.add(help, g);
            ++y;

            g.gridy = y;
            g.insets = new Insets(0, 0, 10, 0);
            mainPanel.add(new JSeparator(), g);
            ++y;
        }

        JPanel pnlContrastSlider = new JPanel(new BorderLayout());
        pnlContrastSlider.setBorder(new TitledLineBorder("CONTRAST"));
        contrastSlider.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
        pnlContrastSlider.add(contrastSlider);
        g.gridy = y;
        mainPanel.add(pnlContrastSlider, g);
        ++y;

        g.gridy = y;
        g.insets = new Insets(0, 0, 10, 0);
        mainPanel.add(new JSeparator(), g);
        ++y;

        JPanel highlightSliderPanel = new JPanel(new BorderLayout());
        highlightSliderPanel.setBorder(new TitledLineBorder("Large Size Highlight".toUpperCase()));
        highlightSlider.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
        highlightSliderPanel.add(highlightSlider);
        g.gridy = y;
        mainPanel.add(highlightSliderPanel, g);
        ++y;

        g.gridy = y;
        g.insets = new Insets(0, 0, 10, 0);
        mainPanel.add(new JSeparator(), g);
        ++y;

        JPanel brightnessSliderPanel = new JPanel(new BorderLayout());
        brightnessSliderPanel.setBorder(new TitledLineBorder("BRIGHTNESS"));
        this.brightnessSlider.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
        brightnessSliderPanel.add(this.brightnessSlider);
        g.gridy = y;
        mainPanel.add(brightnessSliderPanel, g);
        ++y;

        g.gridy = y;
        g.insets = new Insets(0, 0, 10, 0);
        mainPanel.add(new JSeparator(), g);
        ++y;

        g.gridy = y;
        g.anchor = GridBagConstraints.FIRST_LINE_START;
        g.insets = new Insets(20, 23, 0, 23);
        mainPanel.add(this.recenteringCheckBox, g);
        ++y;

        g.gridy = y;
        g.anchor = GridBagConstraints.FIRST_LINE_START;
        g.insets = new Insets(20, 18, 10, 18);
        JPanel timedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        timedPanel.add(this.timedCheckBox);
        timedPanel.add(this.intervalCombo);
        timedPanel.add(new JLabel("sec."));
        mainPanel.add(timedPanel, g);
        ++y;

        g.gridy = y;
        g.fill = GridBagConstraints.NONE;
        g.anchor = GridBagConstraints.EAST;
        mainPanel.add(this.restoreButton, g);
        ++y;

        showCutOffPanels();
        pack();
        pack();
    }

    /**
     * Builds three rows: the titled upper slider, a minor separator, and the exact box beside the
     * white field. The shared constraints have their insets reset to zero after the slider is
     * placed in its own panel.
     */
    private JPanel createUpperCutOffPanel() {
        JPanel cutoffPanel = new JPanel(new GridBagLayout());

        JPanel upperCutOffSliderPanel = new JPanel(new GridBagLayout());
        upperCutOffSliderPanel.setBorder(new TitledLineBorder("UPPER CUT-OFF %"));
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.gridy = 0;
        g.insets = new Insets(10, 17, 10, 17);
        upperCutOffSliderPanel.add(this.upperCutOffSlider, g);
        g.insets = new Insets(0, 0, 0, 0);
        cutoffPanel.add(upperCutOffSliderPanel, g);

        g.gridy = 1;
        JSeparator jsep = new JSeparator();
        jsep.putClientProperty(ConfigSection.class, ConfigSection.MINOR);
        cutoffPanel.add(jsep, g);

        JPanel whitePanel = new JPanel(new GridBagLayout());
        g.gridy = 2;
        cutoffPanel.add(whitePanel, g);

        GridBagConstraints ig = new GridBagConstraints();
        ig.gridy = 0;
        ig.gridx = 0;
        ig.weightx = 1.0D;
        ig.fill = GridBagConstraints.HORIZONTAL;
        ig.insets = new Insets(10, 25, 10, 5);
        whitePanel.add(this.exactWhiteBox, ig);

        ig.gridy = 0;
        ig.gridx = 1;
        ig.insets = new Insets(10, 5, 10, 25);
        whitePanel.add(this.whiteCutOffField, ig);

        return cutoffPanel;
    }

    /**
     * Same three-row structure as the upper panel, for the lower slider and the exact black field,
     * with slightly narrower side insets.
     */
    private JPanel createLowerCutOffPanel() {
        JPanel cutoffPanel = new JPanel(new GridBagLayout());

        JPanel lowerCutOffSliderPanel = new JPanel(new GridBagLayout());
        lowerCutOffSliderPanel.setBorder(new TitledLineBorder("LOWER CUT-OFF %"));
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.gridy = 0;
        g.insets = new Insets(10, 17, 10, 17);
        lowerCutOffSliderPanel.add(this.lowerCutOffSlider, g);
        g.insets = new Insets(0, 0, 0, 0);
        cutoffPanel.add(lowerCutOffSliderPanel, g);

        g.gridy = 1;
        JSeparator jsep = new JSeparator();
        jsep.putClientProperty(ConfigSection.class, ConfigSection.MINOR);
        cutoffPanel.add(jsep, g);

        JPanel blackPanel = new JPanel(new GridBagLayout());
        g.gridy = 2;
        cutoffPanel.add(blackPanel, g);

        GridBagConstraints ig = new GridBagConstraints();
        ig.gridy = 0;
        ig.gridx = 0;
        ig.weightx = 1.0D;
        ig.fill = GridBagConstraints.HORIZONTAL;
        ig.insets = new Insets(10, 21, 10, 5);
        blackPanel.add(this.exactBlackBox, ig);

        ig.gridy = 0;
        ig.gridx = 1;
        ig.insets = new Insets(10, 5, 10, 21);
        blackPanel.add(this.blackCutOffField, ig);

        return cutoffPanel;
    }

    private void showCutOffPanels() {
        for (Component component : this.upperCutOffPanel.getComponents())
            component.setVisible(true);
        this.upperCutOffPanel.setVisible(true);

        for (Component component : this.lowerCutOffPanel.getComponents())
            component.setVisible(true);
        this.lowerCutOffPanel.setVisible(true);

    }

    /**
     * Saving must come first, because applyContrast reads exact cut-offs from the bean, not from
     * the field.
     */
    private void applyWhiteChange() {
        saveSettings();
        applyContrast(true);
    }

    private void applyBlackChange() {
        saveSettings();
        applyContrast(true);
    }

    /**
     * The toolbar's cut-off control is shown only while the box is both enabled (the lower slider
     * in use) and selected.
     */
    private void updateToolbarCutOff() {
        boolean enabled = lowerCutOffToolbarBox.isEnabled() && lowerCutOffToolbarBox.isSelected();
        this.chartController.getToolbar().getTradeControlPanel().setSettingsVisible(enabled);
    }

    /**
     * Turns updating off for the whole load, so listeners fired by setText, setSelected and
     * setValue cannot save or recompute.
     */
    public void loadSettings() {
        this.updating = false;

        this.recenteringCheckBox.setSelected(this.contrastSettings.isAdjustOnRecentering());
        this.timedCheckBox.setSelected(this.contrastSettings.isAdjustOnTime());
        this.intervalCombo.setSelectedItem(String.valueOf(contrastSettings.getOnTime()));
        this.whiteCutOffField.setText(Double.toString(this.contrastSettings.getWhiteCutOff()));
        this.blackCutOffField.setText(Double.toString(this.contrastSettings.getBlackCutOff()));

        boolean needContrastSettingsSave = false;
        // The validators check the exact boxes as currently shown, which are set further down. On
        // the first load both boxes are unselected, so this check passes. On reloads it tests the
        // stored values under the previous box states.
        if (!this.validateBlackCutOff().first || !this.validateWhiteCutOff().first) {
            AutoContrastSettings ic = new AutoContrastSettings();
            ic.setColorScheme(this.contrastSettings.getActiveColorScheme());
            AutoContrastSettings defaultAusc = ic.loadDefaultSettings();
            this.contrastSettings.setWhiteCutOff(defaultAusc.getWhiteCutOff());
            this.contrastSettings.setBlackCutOff(defaultAusc.getBlackCutOff());

            // With updating still false, these two calls neither save nor recompute. That is why
            // the chart settings are persisted directly on the next line.
            this.applyBlackChange();
            this.applyWhiteChange();

            SettingsManager.getInstance().saveChartSettings(this.chartSettings);

            needContrastSettingsSave = true;
        }

        // A negative stored white, or one just reset to defaults, takes the chart's default white.
        // A default of zero becomes 1.0.
        if (this.contrastSettings.getWhiteCutOff() < 0.0D || needContrastSettingsSave) {
            this.contrastSettings.setWhiteCutOff(this.chartController.getDefaultWhiteCutOff());
            if (this.contrastSettings.getWhiteCutOff() == 0.0D) {
                this.contrastSettings.setWhiteCutOff(1.0D);
            }
            SettingsManager.getInstance().saveChartSettings(this.chartSettings);
        }
        if (needContrastSettingsSave) {
            this.whiteCutOffField.setText(Double.toString(this.contrastSettings.getWhiteCutOff()));
            this.blackCutOffField.setText(Double.toString(this.contrastSettings.getBlackCutOff()));
        }

        this.contrastSlider.setValue(this.contrastSettings.getContrast());
        this.highlightSlider.setValue(this.contrastSettings.getXlut());
        this.brightnessSlider.setValue(this.contrastSettings.getZlut());
        this.splitSlider.setValue(this.contrastSettings.getColorMapSplit());
        // The middle slider is always set to 50 and is never saved.
        this.middleSlider.setValue(50);
        this.upperCutOffSlider.setValue(this.contrastSettings.getPercentWhiteCutOff());
        this.lowerCutOffSlider.setValue(this.contrastSettings.getPercentBlackCutOff());
        this.chartController.getToolbar().getTradeControlPanel().setContrastValue(this.contrastSettings.getPercentBlackCutOff(), false);

        boolean white = this.contrastSettings.isExecWhiteCutOff();
        boolean black = this.contrastSettings.isExecBlackCutOff();

        this.exactWhiteBox.setSelected(white);
        this.upperCutOffSlider.setEnabled(!this.exactWhiteBox.isSelected());
        this.whiteCutOffField.setEnabled(this.exactWhiteBox.isSelected());

        this.exactBlackBox.setSelected(black);
        this.lowerCutOffSlider.setEnabled(!this.exactBlackBox.isSelected());
        this.blackCutOffField.setEnabled(this.exactBlackBox.isSelected());

        this.lowerCutOffToolbarBox.setSelected(this.contrastSettings.isBlackCutOffOnToolsBar());
        this.updateToolbarCutOff();

        // Updating is turned back on only after every control holds its loaded value. One
        // recompute with refresh false and a reformat of the fields then follow.
        this.updating = true;
        this.applyContrast(false);
        this.formatCutOffFields();
    }

    /**
     * Copies every control's state into the bean, updates toolbar visibility and persists the
     * chart settings. The field texts are parsed as doubles, which works because the formatter
     * uses the US locale with '.' as the decimal separator.
     */
    private void saveSettings() {
        if (!this.updating)
            return;

        this.contrastSettings.setAdjustOnRecentering(this.recenteringCheckBox.isSelected());
        this.contrastSettings.setAdjustOnTime(this.timedCheckBox.isSelected());
        this.contrastSettings.setOnTime(Integer.parseInt(this.intervalCombo.getSelectedItem().toString()));

        this.contrastSettings.setBlackCutOffOnToolsBar(this.lowerCutOffToolbarBox.isSelected());
        this.contrastSettings.setContrast(this.contrastSlider.getValue());
        this.contrastSettings.setXlut(this.highlightSlider.getValue());
        this.contrastSettings.setZlut(this.brightnessSlider.getValue());
        this.contrastSettings.setColorMapSplit(this.splitSlider.getValue());

        this.contrastSettings.setExecWhiteCutOff(this.exactWhiteBox.isSelected());
        this.contrastSettings.setWhiteCutOff(Double.parseDouble(this.whiteCutOffField.getText()));
        this.contrastSettings.setPercentWhiteCutOff(this.upperCutOffSlider.getValue());
        this.contrastSettings.setExecBlackCutOff(this.exactBlackBox.isSelected());
        this.contrastSettings.setBlackCutOff(Double.parseDouble(this.blackCutOffField.getText()));
        this.contrastSettings.setPercentBlackCutOff(this.lowerCutOffSlider.getValue());
        this.updateToolbarCutOff();

        SettingsManager.getInstance().saveChartSettings(this.chartSettings);
    }

    /**
     * Cancelling stops the timer thread from calling applyContrast after the dialog is disposed.
     */
    @Override
    public void dispose() {
        if (this.autoTimer != null)
            this.autoTimer.cancel();
        super.dispose();
    }

    /*
     * Visualizes changed cut off value in specific format (e.g. if multiplier
     * is 1000 then 0.2 should be 0.200)
     */
    public void formatCutOffFields() {
        this.formatField(this.blackCutOffField);
        this.formatField(this.whiteCutOffField);
    }

    /**
     * Round-trips the text through the field's formatter to apply its fixed fraction digits. With
     * 0 digits and HALF_UP, "12.5" becomes "13". On a parse failure the error is logged and the
     * text is left as it was.
     */
    private void formatField(IconTextFieldPanel textField) {
        String text = textField.getText();
        JFormattedTextField.AbstractFormatter formatter = ((JFormattedTextField) textField.textField).getFormatter();
        try {
            textField.setText(formatter.valueToString(formatter.stringToValue(text)));
        } catch (ParseException e) {
            Log.error("When validating cut off " + textField.getText(), e);
        }
    }

    /**
     * Builds the layout on the first call. On hide, the fields revert to the stored values, so
     * unsaved entries are discarded.
     */
    @Override
    public void setVisible(boolean b) {
        initLayout();
        super.setVisible(b);
        if (!b) {
            whiteCutOffField.setText(String.valueOf(contrastSettings.getWhiteCutOff()));
            blackCutOffField.setText(String.valueOf(contrastSettings.getBlackCutOff()));
        }
    }

    public int getLowerCutOff() {
        return this.lowerCutOffSlider.getValue();
    }

    /**
     * Setting the value fires the slider's listeners. When not loading, this saves, recomputes and
     * mirrors to the toolbar, just like dragging the slider.
     */
    public void setLowerCutOff(int value) {
        this.lowerCutOffSlider.setValue(value);
    }

    public JPanel getUpperCutOffPanel() {
        return upperCutOffPanel;
    }

    public JPanel getLowerCutOffPanel() {
        return lowerCutOffPanel;
    }

    public JCheckBox getToolbarCheckBox() {
        return lowerCutOffToolbarBox;
    }

    /**
     * Accepts any text that Double.parseDouble parses. That parser also ignores leading and
     * trailing whitespace.
     */
    private boolean isNumber(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

}
