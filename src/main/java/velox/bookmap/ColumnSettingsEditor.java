/*
 * Builds two Swing panels, visual options and style options, that edit the display settings of one
 * SettingsColumn. The constructor creates every control and seeds it from settings.getSettings().
 * updateVisibility then builds both panels and hides the controls this column type does not use;
 * callers fetch the panels through the two getters. Each listener writes its new value into the
 * SettingsColumn and then runs onChange; POC and color changes also run onRedraw. The controls
 * keep cross-rules: POC needs bid or ask shown, Split enables Inverse and disables alignment, and
 * Extended and a maximal depth lock each other out.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.colors.ColorsChangedListener;
import velox.gui.colors.ColorsConfigItem;
import velox.gui.laf.newbookmap.enums.Placement;
import velox.opengl.painter.data.Alignment;

public class ColumnSettingsEditor {

    /**
     * Bundles the three constructor arguments so the editor can be built from one object; only the
     * second constructor reads these fields.
     */
    public static class PanelArgs {
        private SettingsColumn settings;
        private Runnable onChange;
        private Runnable onRedraw;

        public PanelArgs(SettingsColumn settings, Runnable onChange, Runnable onRedraw) {
            this.settings = settings;
            this.onChange = onChange;
            this.onRedraw = onRedraw;
        }
    }

    /**
     * createControls must run before updateVisibility, which builds the panels from the controls
     * and then sets their visibility.
     */
    public ColumnSettingsEditor(SettingsColumn settings, Runnable onChange, Runnable onRedraw) {
        this.settings = settings;
        this.onChange = onChange;
        this.onRedraw = onRedraw;

        //create controls
        createControls();

        // position all controls
        updateVisibility();
    }

    public ColumnSettingsEditor(PanelArgs args) {
        this(args.settings, args.onChange, args.onRedraw);
    }

    /**
     * onChange runs after every setting change. onRedraw runs only after changes that affect what
     * is drawn over the chart: POC state, POC color and background color.
     */
    private Runnable onChange;
    private Runnable onRedraw;
    private SettingsColumn settings;

    private JCheckBox showBidBox;
    private JCheckBox showAskBox;
    private JCheckBox vwapBox;
    private JCheckBox pocBox;
    private ColorsConfigItem pocColorItem;
    private JCheckBox aggregateBox;
    private JCheckBox extendedBox;
    private JRadioButton barsOnlyRadio, numbersOnlyRadio, barsAndNumbersRadio;
    private JCheckBox splitBox;
    private JCheckBox inverseBox;
    private JLabel alignLabel;
    private JToggleButton alignLeftToggle;
    private JToggleButton alignCenterToggle;
    private JToggleButton alignRightToggle;
    private JLabel backgroundLabel;
    private ColorsConfigItem backgroundColorItem;
    private JCheckBox maxDepthBox;
    private JSpinner depthSpinner;

    private JPanel visualPanel;
    private JPanel stylePanel;

    /**
     * Listeners here may refer to controls created further down, such as pocBox, inverseBox and
     * depthSpinner, because they run only on user action. The depth setup near the end, however,
     * reads extendedBox state directly, so extendedBox must be created first.
     */
    private void createControls() {
        showBidBox = new JCheckBox("Show Bid");
        showBidBox.setSelected(settings.getSettings().isShowBid());
        showBidBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Records whether POC was on before this click, so a redraw follows whenever the
                // POC line may have changed, including when it is forced off below.
                boolean pocSelected = pocBox.isSelected();
                settings.setShowBid(showBidBox.isSelected());
                // With both bid and ask hidden, POC is switched off through doClick(0). That click
                // runs pocBox's own listener, which stores false and redraws. The box is then
                // disabled, and it is re-enabled only if the column type supports POC.
                if (!showBidBox.isSelected() && !showAskBox.isSelected()) {
                    if (pocBox.isSelected()) {
                        pocBox.doClick(0);
                    }
                    pocBox.setEnabled(false);
                } else {
                    if (ColumnType.valueOf(settings.getSettings().getType()).supportsPoc()) {
                        pocBox.setEnabled(true);
                    }
                }
                onChange.run();
                if (pocSelected) {
                    onRedraw.run();
                }
            }
        });


        // Follows the same rules as the bid box with the sides swapped; both boxes must be read
        // together to decide the POC state.
        this.showAskBox = new JCheckBox("Show Ask");
        this.showAskBox.setSelected(this.settings.getSettings().isShowAsk());
        this.showAskBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean pocSelected = pocBox.isSelected();
                settings.setShowAsk(showAskBox.isSelected());
                if (!showBidBox.isSelected() && !showAskBox.isSelected()) {
                    if (pocBox.isSelected()) {
                        pocBox.doClick(0);
                    }
                    pocBox.setEnabled(false);
                } else {
                    if (ColumnType.valueOf(settings.getSettings().getType()).supportsPoc()) {
                        pocBox.setEnabled(true);
                    }
                }
                onChange.run();
                if (pocSelected) {
                    onRedraw.run();
                }
            }
        });

        this.vwapBox = new JCheckBox("Show VWAP line");
        this.vwapBox.setSelected(this.settings.getSettings().isShowVwap());
        this.vwapBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                settings.setShowVwap(vwapBox.isSelected());
                onChange.run();
            }
        });
        // VWAP can be toggled only when the stored settings allow switching it.
        this.vwapBox.setEnabled(this.settings.getSettings().showVwapSwitchable());

        this.pocBox = new JCheckBox("Show POC on chart");
        // POC starts checked only if the type supports it and the stored flag is set. The next
        // statement writes that combined value back, so a stored true on a type without POC
        // support is cleared at construction without running onChange.
        this.pocBox.setSelected(ColumnType.valueOf(this.settings.getSettings().getType()).supportsPoc()
                && this.settings.getSettings().isShowPoc());
        this.settings.setShowPoc(ColumnType.valueOf(this.settings.getSettings().getType()).supportsPoc()
                && this.settings.getSettings().isShowPoc());
        this.pocBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                settings.setShowPoc(pocBox.isSelected());
                onChange.run();
                settings.getHeader().repaint();
                onRedraw.run();
            }
        });
        this.pocBox.setEnabled(ColumnType.valueOf(this.settings.getSettings().getType()).supportsPoc());
        this.pocBox.setToolTipText(
                "<html>When checked POC line will be displayed as a line over the heatmap.<br>"
                        + "POC is a level that has highest value among all the levels within the column.</html>");

        // The IndicatorColorInterface here only reads: set and listener registration do nothing,
        // and getOrDefault returns the column's current POC color for any key. The picked color is
        // stored by the callback lambda. It copies the color into settings, runs onChange,
        // repaints the column header and redraws.
        this.pocColorItem = new ColorsConfigItem(
                null,
                null,
                false,
                this.settings.getPocColor(), new IndicatorColorInterface() {

            @Override
            public void set(String key, Color color) {
                // nothing to save
            }

            @Override
            public Color getOrDefault(String key, Color defaultColor) {
                return settings.getPocColor();
            }

            @Override
            public void addColorChangeListener(ColorsChangedListener colorChangedListener) {
            }

        }, () -> {
            this.settings.setPocColor(this.pocColorItem.getColor());
            this.onChange.run();
            this.settings.getHeader().repaint();
            this.onRedraw.run();
        }, null, false,
                new Insets(0, 0, 0, 0));

        this.backgroundLabel = new JLabel("Background color");
        // Uses the same read-only adapter pattern. The item is seeded with getDefaultColor(),
        // while getOrDefault answers with getBackgroundColor(). The callback stores the color,
        // runs onChange and redraws, with no header repaint.
        this.backgroundColorItem = new ColorsConfigItem(
                null,
                null,
                false,
                this.settings.getDefaultColor(),
                new IndicatorColorInterface() {

                    @Override
                    public void set(String key, Color color) {
                        //do nothing
                    }

                    @Override
                    public Color getOrDefault(String key, Color defaultColor) {
                        return settings.getBackgroundColor();
                    }

                    @Override
                    public void addColorChangeListener(ColorsChangedListener colorChangedListener) {
                        // do nothing
                    }
                },
                () -> {
                    this.settings.setBackgroundColor(this.backgroundColorItem.getColor());
                    this.onChange.run();
                    this.onRedraw.run();
                },
                null, false,
                new Insets(0, 0, 0, 0));

        this.aggregateBox = new JCheckBox("Aggregate");
        // Aggregate starts checked, and is enabled, only when the column type supports
        // aggregation.
        this.aggregateBox.setSelected(ColumnType.valueOf(this.settings.getSettings().getType()).supportsAggregate()
                && this.settings.getSettings().isAggregate());
        this.aggregateBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                settings.setAggregate(aggregateBox.isSelected());
                onChange.run();
            }
        });
        this.aggregateBox.setEnabled(ColumnType.valueOf(this.settings.getSettings().getType()).supportsAggregate());

        this.extendedBox = new JCheckBox("Extended");
        this.extendedBox.setSelected(this.settings.getSettings().isExtended());
        this.extendedBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Checking Extended disables the maximal-depth box, and unchecking it enables the
                // box again.
                maxDepthBox.setEnabled(!extendedBox.isSelected());
                settings.setExtended(extendedBox.isSelected());
                onChange.run();
            }
        });
        this.extendedBox.setEnabled(this.settings.getSettings().extendedSwitchable());

        barsOnlyRadio = new JRadioButton("Bars Only");
        numbersOnlyRadio = new JRadioButton("Numbers Only");
        barsAndNumbersRadio = new JRadioButton("Bars & Numbers");
        {
            // The group makes the three display-mode radios mutually exclusive. The variable is
            // local, but each button's model keeps a reference to the group, which the selection
            // code below reaches through getModel().getGroup().
            ButtonGroup group = new ButtonGroup();
            group.add(barsOnlyRadio);
            group.add(numbersOnlyRadio);
            group.add(barsAndNumbersRadio);
        }
        setBarModesEnabled(this.settings.getSettings().barsNumbersSwitchable());
        // The stored data string is parsed into a DisplayMode; valueOf throws
        // IllegalArgumentException for an unknown name. Any mode other than bars or numbers
        // selects Bars & Numbers. ButtonGroup.setSelected fires no ActionListener, so the initial
        // selection writes nothing.
        if (Column.DisplayMode.valueOf(this.settings.getSettings().getData()) == Column.DisplayMode.bars) {
            barsOnlyRadio.getModel().getGroup().setSelected(barsOnlyRadio.getModel(), true);
        } else if (Column.DisplayMode.valueOf(this.settings.getSettings().getData()) == Column.DisplayMode.numbers) {
            numbersOnlyRadio.getModel().getGroup().setSelected(numbersOnlyRadio.getModel(), true);
        } else {
            barsAndNumbersRadio.getModel().getGroup().setSelected(barsAndNumbersRadio.getModel(), true);
        }
        barsOnlyRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                settings.setData(Column.DisplayMode.bars);
                onChange.run();
            }
        });
        numbersOnlyRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                settings.setData(Column.DisplayMode.numbers);
                onChange.run();
            }
        });
        barsAndNumbersRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                settings.setData(Column.DisplayMode.bars_and_numbers);
                onChange.run();
            }
        });

        this.splitBox = new JCheckBox("Split Display");
        this.splitBox.setSelected(this.settings.getSettings().isSplit());
        this.splitBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Split and alignment exclude each other. Split on enables Inverse and disables
                // the three alignment toggles, and split off does the reverse. The initial states
                // set further down follow the same rule.
                boolean selected = splitBox.isSelected();
                settings.setSplit(selected);
                inverseBox.setEnabled(selected);
                setAlignEnabled(!selected);
                onChange.run();
            }
        });

        this.splitBox.setEnabled(this.settings.getSettings().isSplitSwitchable());

        inverseBox = new JCheckBox("Inverse Display");
        this.inverseBox.setSelected(this.settings.getSettings().isInverse());
        this.inverseBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                settings.setInverse(inverseBox.isSelected());
                onChange.run();
            }
        });
        this.inverseBox.setEnabled(this.settings.getSettings().isSplit());

        this.alignLabel = new JLabel("Align:");
        this.alignLeftToggle = new JToggleButton();
        this.alignLeftToggle
                .setSelected(Alignment.valueOf(this.settings.getSettings().getAlignment()) == Alignment.left);
        BuildFlags.placementBinder.accept(this.alignLeftToggle, Placement.INDICATORS_CONFIG);
        this.alignLeftToggle.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/left.png", BuildFlags.iconColor));

        this.alignCenterToggle = new JToggleButton();
        this.alignCenterToggle
                .setSelected(Alignment.valueOf(this.settings.getSettings().getAlignment()) == Alignment.center);
        BuildFlags.placementBinder.accept(this.alignCenterToggle, Placement.INDICATORS_CONFIG);
        this.alignCenterToggle.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/center.png", BuildFlags.iconColor));

        this.alignRightToggle = new JToggleButton();
        this.alignRightToggle
                .setSelected(Alignment.valueOf(this.settings.getSettings().getAlignment()) == Alignment.right);
        BuildFlags.placementBinder.accept(this.alignRightToggle, Placement.INDICATORS_CONFIG);
        this.alignRightToggle.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/right.png", BuildFlags.iconColor));

        // One handler is shared by all three toggles: it stores the chosen alignment and runs
        // onChange. Each AlignmentAction is given its own alignment plus all three toggles.
        Consumer<Alignment> alignmentchangeHandler = (alignment) -> {
            this.settings.setAlignment(alignment);
            this.onChange.run();
        };

        this.alignLeftToggle.addActionListener(new AlignmentAction(Alignment.left, this.alignLeftToggle,
                this.alignCenterToggle, this.alignRightToggle, alignmentchangeHandler));
        this.alignCenterToggle.addActionListener(new AlignmentAction(Alignment.center, this.alignLeftToggle,
                this.alignCenterToggle, this.alignRightToggle, alignmentchangeHandler));
        this.alignRightToggle.addActionListener(new AlignmentAction(Alignment.right, this.alignLeftToggle,
                this.alignCenterToggle, this.alignRightToggle, alignmentchangeHandler));

        setAlignEnabled(!this.settings.getSettings().isSplit());

        // A depth limit of Integer.MAX_VALUE means no limit is set. The depth box starts checked
        // only when Extended is off and a limit is stored, and it is enabled only while Extended
        // is off. For example, a stored limit of 50 with Extended off gives a checked box and a
        // spinner showing 50. A stored MAX_VALUE gives an unchecked box and the spinner default of
        // 10.
        int currDepthLimit = this.settings.getSettings().getDepthLimit();
        boolean depthEnabled = !extendedBox.isSelected();
        boolean depthSet = (currDepthLimit != Integer.MAX_VALUE);
        maxDepthBox = new JCheckBox("Set maximal depth");
        maxDepthBox.setSelected(depthEnabled && depthSet ? true : false);
        maxDepthBox.setEnabled(depthEnabled);
        // Combined with the enabled state set from extendedSwitchable: while a depth limit is
        // active, Extended cannot be toggled.
        extendedBox.setEnabled(this.settings.getSettings().extendedSwitchable() && !maxDepthBox.isSelected());
        // Checking the box stores the spinner's value as the limit, and unchecking it stores
        // MAX_VALUE. Either way it updates whether Extended and the spinner are enabled.
        maxDepthBox.addActionListener(e -> {
            extendedBox.setEnabled(settings.getSettings().extendedSwitchable() && !maxDepthBox.isSelected());
            depthSpinner.setEnabled(maxDepthBox.isSelected());
            if (maxDepthBox.isSelected()) {
                settings.setDepthLimit((Integer) depthSpinner.getValue());
            } else {
                settings.setDepthLimit(Integer.MAX_VALUE);
            }
            onChange.run();
        });
        // The spinner allows 1..200 and defaults to 10. A stored limit is applied before the
        // change listener is attached, so construction does not write it back.
        depthSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 200, 1));
        depthSpinner.setEnabled(maxDepthBox.isSelected());
        if (currDepthLimit != Integer.MAX_VALUE) {
            depthSpinner.setValue(currDepthLimit);
        }
        // A spinner change stores its value only while the depth box is checked; otherwise it
        // stores MAX_VALUE. onChange runs in both cases.
        depthSpinner.addChangeListener(e -> {
            if (maxDepthBox.isSelected())
                settings.setDepthLimit((Integer) depthSpinner.getValue());
            else
                settings.setDepthLimit(Integer.MAX_VALUE);
            onChange.run();
        });
    }

    /**
     * Creates both panels here rather than in createControls, then hides controls per column type.
     * The POC box and POC color appear only when the type supports POC, and Aggregate only when
     * the type supports aggregation.
     */
    private void updateVisibility() {
        visualPanel = createVisualPanel();
        stylePanel = createStylePanel();

        ColumnType type = ColumnType.valueOf(this.settings.getSettings().getType());

        pocColorItem.setVisible(type.supportsPoc());
        pocBox.setVisible(type.supportsPoc());
        aggregateBox.setVisible(type.supportsAggregate());

        // CLN, CN and JS hide the whole style panel and most visual controls. COB hides only VWAP.
        // The six CQC to STC types hide Extended and the depth controls. DELTA hides VWAP,
        // Extended and the display-mode radios. Every other type shows all controls.
        switch (type) {
            case CLN:
            case CN:
            case JS:
                stylePanel.setVisible(false);

                showBidBox.setVisible(false);
                showAskBox.setVisible(false);
                vwapBox.setVisible(false);
                extendedBox.setVisible(false);
                barsOnlyRadio.setVisible(false);
                numbersOnlyRadio.setVisible(false);
                barsAndNumbersRadio.setVisible(false);
                maxDepthBox.setVisible(false);
                depthSpinner.setVisible(false);
                break;

            case COB:
                vwapBox.setVisible(false);
                break;

            case CQC:
            case CVP:
            case CTC:
            case SQC:
            case SVP:
            case STC:
                extendedBox.setVisible(false);
                maxDepthBox.setVisible(false);
                depthSpinner.setVisible(false);
                break;

            case DELTA:
                vwapBox.setVisible(false);
                extendedBox.setVisible(false);
                barsOnlyRadio.setVisible(false);
                numbersOnlyRadio.setVisible(false);
                barsAndNumbersRadio.setVisible(false);
                break;

            default:
                break;
        }
    }

    /**
     * Lays out the visual controls in a two-column grid, with most rows holding a pair: bid and
     * ask, Extended and Aggregate, VWAP alone, the depth box and spinner, POC and its color, the
     * background label and color, then the display-mode radios.
     */
    private JPanel createVisualPanel() {
        JPanel visualPanel = new JPanel(new GridBagLayout());
        visualPanel.setBorder(new TitledLineBorder("VISUAL OPTIONS"));

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1;

        c.gridx = 0;
        c.gridy = 0;
        visualPanel.add(showBidBox, c);
        c.gridx++;
        visualPanel.add(showAskBox, c);

        // Aggregate is added before Extended but sits in column 1 of the same row, because
        // placement follows gridx and gridy, not the order of adds.
        c.gridx = 1;
        c.gridy++;
        visualPanel.add(aggregateBox, c);

        c.gridx = 0;
        visualPanel.add(extendedBox, c);

        c.gridx = 0;
        c.gridy++;
        visualPanel.add(vwapBox, c);

        c.gridx = 0; c.gridy++;
        visualPanel.add(maxDepthBox, c);
        c.gridx++;
        visualPanel.add(depthSpinner, c);

        c.gridx = 0; c.gridy++;
        visualPanel.add(pocBox, c);
        c.gridx++;
        visualPanel.add(pocColorItem, c);

        c.gridx = 0; c.gridy++;
        visualPanel.add(backgroundLabel, c);
        c.gridx++;
        visualPanel.add(backgroundColorItem, c);

        c.gridx = 0; c.gridy++;
        visualPanel.add(barsOnlyRadio, c);
        c.gridx++;
        visualPanel.add(numbersOnlyRadio, c);

        c.gridx = 0; c.gridy++;
        visualPanel.add(barsAndNumbersRadio, c);

        return visualPanel;
    }

    /**
     * Row 0 gives Split columns 0 to 1 and Inverse columns 2 to 3 through gridwidth 2. Row 1
     * resets the width to 1 and puts the Align label and the three toggles in columns 0 to 3.
     */
    private JPanel createStylePanel() {
        JPanel stylePanel = new JPanel(new GridBagLayout());
        stylePanel.setBorder(new TitledLineBorder("STYLE OPTIONS"));

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1;
        c.gridwidth = 2;

        c.gridx = 0;
        c.gridy = 0;
        stylePanel.add(splitBox, c);
        c.gridx = 2;
        stylePanel.add(this.inverseBox, c);

        c.gridwidth = 1;

        c.gridx = 0;
        c.gridy++;
        stylePanel.add(this.alignLabel, c);
        c.gridx = 1;
        stylePanel.add(this.alignLeftToggle, c);
        c.gridx = 2;
        stylePanel.add(this.alignCenterToggle, c);
        c.gridx = 3;
        stylePanel.add(this.alignRightToggle, c);

        return stylePanel;
    }

    private void setBarModesEnabled(boolean state) {
        numbersOnlyRadio.setEnabled(state);
        barsOnlyRadio.setEnabled(state);
        barsAndNumbersRadio.setEnabled(state);
    }

    private void setAlignEnabled(boolean state) {

        this.alignLeftToggle.setEnabled(state);
        this.alignCenterToggle.setEnabled(state);
        this.alignRightToggle.setEnabled(state);
    }

    /**
     * Returns the same panel instance on every call. A Swing component has one parent, so the
     * panel can sit in only one container at a time.
     */
    public JPanel getStylePanel() {
        return this.stylePanel;
    }

    public JPanel getVisualPanel() {
        return this.visualPanel;
    }
}
