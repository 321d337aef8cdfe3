/*
 * Builds one editable row of a click-trigger settings dialog: combo boxes for mouse button, order
 * action, modifier key and click phase, plus a toggle that moves those combos between a one-line
 * compact strip and a labelled details panel. The constructor seeds the combos from the given
 * ClickTrigger and action, and only then attaches listeners. Each later combo change goes through
 * onSelectionChanged. It writes the choices into the shared trigger and asks validationCallback to
 * accept them. On acceptance it commits the new action and runs updateCallback; on rejection it
 * warns and restores both trigger and combos. It then enables, disables or hands off the shared
 * icon checkbox depending on whether this row's trigger uses the "x" icon.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.function.BiFunction;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import velox.config.beans.DomSettings;

public class TriggerRowPanel extends JPanel {
    /**
     * Mutated in place by onSelectionChanged, so any holder of the same reference sees each
     * accepted change; getClickTrigger hands out this same instance.
     */
    private final DomSettings.ClickTrigger trigger;
    /**
     * Receives the trigger with a null action from the X button, and with the dropdown's current
     * action on each combo change; a false result makes onSelectionChanged revert.
     */
    private final BiFunction<DomSettings.ClickTrigger, DomSettings.OrderAction, Boolean> validationCallback;
    /**
     * Run once at the end of the constructor and again after each accepted change.
     */
    private final Runnable updateCallback;

    /**
     * Replaced only when validation accepts a new dropdown choice; its label picks the Cancel and
     * Resize branches in onSelectionChanged, while the combo models built in the constructor stay
     * unchanged.
     */
    private DomSettings.OrderAction action;
    
    /**
     * Shared with other rows: its selected state at construction decides whether the "x" button
     * choices are offered, and onSelectionChanged switches its enabled state.
     */
    private JCheckBox chickBoxForIcon;
    private Runnable iconUncheckCallback;

    private JComboBox<MouseButtonChoice> mouseButton;
    private JComboBox<DomSettings.OrderAction> dropdown;
    private JComboBox<ModifierKey> modifierKey;
    private JComboBox<ClickPhase> phase;
    /**
     * Wraps the phase combo so setHighlighted can overlay an error icon; the wrapper, not the
     * combo, is what goes into both layouts.
     */
    private OverlayIconPanel phasePresenter;

    /**
     * Only one modifier can be chosen; when a stored trigger has several flags set, Shift wins
     * over Ctrl and Ctrl over Alt, both in the constructor and on revert.
     */
    enum ModifierKey {
        NONE("--"),
        SHIFT("Shift"),
        CTRL("Ctrl"),
        ALT("Alt");

        private String name;

        private ModifierKey(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * PRESS and RELEASE map onto the trigger's onRelease flag; DRAG is offered only for Move and
     * has no flag of its own, so a DRAG row stores onRelease false.
     */
    enum ClickPhase {
        PRESS("Press"),
        RELEASE("Release"),
        DRAG("Drag");

        private String name;

        private ClickPhase(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
    
    /**
     * The "x" choices stand for the trigger's byIcon flag on the same button; only a Cancel row
     * whose icon checkbox was selected at construction offers them.
     */
    enum MouseButtonChoice {
        LEFT("Left"),
        RIGHT("Right"),
        RIGHT_X("Right \"x\""),
        LEFT_X("Left \"x\"");

        private String name;

        private MouseButtonChoice(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // Suppresses selection handling while a rejected change is being reverted
    private boolean shoutJustBeCalm = false;

    private JPanel  triggerPanel;

    private JButton toggler;
    /**
     * While the toggler shows hideIcon the row is collapsed, and while it shows showIcon the row
     * is expanded; setExpanded reads the toggler icon to tell the two apart.
     */
    private ImageIcon hideIcon = IconLoader.loadIcon(
            "resources/icons/newBookmapLAF/bottomPanel/bottom_panel_hide.png",
            ColorManager.getInstance().getColor("bookmap.instrument_tab.default.color"), 
            IconLoader.IconStyle.TINTED, BuildFlags.iconColor);
    private ImageIcon showIcon = IconLoader.loadIcon(
            "resources/icons/newBookmapLAF/bottomPanel/bottom_panel_show.png",
            ColorManager.getInstance().getColor("bookmap.instrument_tab.default.color"), 
            IconLoader.IconStyle.TINTED, BuildFlags.iconColor);

    private JLabel caption;
    private JLabel details;
    private JPanel  detailsPanel;
    private JLabel plus;
    private JLabel button;
    private JLabel when;
    private JLabel onPressed;
    private JLabel captionCompact;
    private JLabel captionShort;

    /**
     * Repacked after each toggle so the dialog resizes to the row's new height.
     */
    private DomSettingsDialog parentWindow;

    public TriggerRowPanel(DomSettings.ClickTrigger trigger, DomSettings.OrderAction action,
            BiFunction<DomSettings.ClickTrigger, DomSettings.OrderAction, Boolean> validationCallback,
            DomSettingsDialog parentWindow, Runnable updateCallback, JCheckBox chickBoxForIcon, Runnable iconUncheckCallback) {
        this.trigger = trigger;
        this.validationCallback = validationCallback;
        this.updateCallback = updateCallback;
        this.action = action;
        this.chickBoxForIcon = chickBoxForIcon;
        this.iconUncheckCallback = iconUncheckCallback;
        this.parentWindow = parentWindow;

        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[] { 0, 0, 0, 0 };
        gbl_panel.rowHeights = new int[] { 0, 0, 0 };
        gbl_panel.columnWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
        gbl_panel.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
        this.setLayout(gbl_panel);
        

        mouseButton = new JComboBox<>();
        DefaultComboBoxModel<MouseButtonChoice> mouseButtonModel;
        // For example, a Cancel row with the checkbox ticked gets LEFT, RIGHT, LEFT_X and RIGHT_X;
        // every other row gets only LEFT and RIGHT.
        if (action.label.equals("Cancel") && chickBoxForIcon.isSelected()) {
            mouseButtonModel = new DefaultComboBoxModel<>(new MouseButtonChoice[] { 
                    MouseButtonChoice.LEFT, MouseButtonChoice.RIGHT, MouseButtonChoice.LEFT_X, MouseButtonChoice.RIGHT_X});
        } else {
            mouseButtonModel = new DefaultComboBoxModel<>(new MouseButtonChoice[] { MouseButtonChoice.LEFT, MouseButtonChoice.RIGHT });
        }
        mouseButton.setModel(mouseButtonModel);
        GridBagConstraints gbc_comboBox = new GridBagConstraints();
        gbc_comboBox.insets = new Insets(0, 0, 5, 5);
        gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
        gbc_comboBox.gridx = 0;
        gbc_comboBox.gridy = 0;
        this.add(mouseButton, gbc_comboBox);

        dropdown = new JComboBox<>();
        // The dropdown offers only what OrderAction.getValuesFor returns for the initial action.
        dropdown.setModel(new DefaultComboBoxModel<>(DomSettings.OrderAction.getValuesFor(action)));
        GridBagConstraints gbc_comboBox_1 = new GridBagConstraints();
        gbc_comboBox_1.insets = new Insets(0, 0, 5, 5);
        gbc_comboBox_1.fill = GridBagConstraints.HORIZONTAL;
        gbc_comboBox_1.gridx = 1;
        gbc_comboBox_1.gridy = 0;
        this.add(dropdown, gbc_comboBox_1);

        JButton deleteButton = new JButton("X");
        // Passes a null action to the validation callback rather than a new dropdown choice.
        deleteButton.addActionListener(e -> {
            validateTrigger();
        });
        GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
        gbc_btnNewButton.insets = new Insets(0, 0, 5, 0);
        gbc_btnNewButton.gridx = 2;
        gbc_btnNewButton.gridy = 0;
        add(deleteButton, gbc_btnNewButton);

        triggerPanel = new JPanel();
        GridBagConstraints gbc_triggerPanel = new GridBagConstraints();
        gbc_triggerPanel.fill = GridBagConstraints.BOTH;
        gbc_triggerPanel.gridwidth = 3;
        gbc_triggerPanel.gridx = 0;
        gbc_triggerPanel.gridy = 1;
        this.add(triggerPanel, gbc_triggerPanel);
        GridBagLayout gbl_triggerPanel = new GridBagLayout();
        gbl_triggerPanel.columnWidths = new int[] { 0, 0, 0, 0 };
        gbl_triggerPanel.rowHeights = new int[] { 0, 0 };
        gbl_triggerPanel.columnWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
        gbl_triggerPanel.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
        triggerPanel.setLayout(gbl_triggerPanel);

        modifierKey = new JComboBox<>();
        modifierKey.setModel(new DefaultComboBoxModel<>(ModifierKey.values()));
        // Shift is checked first, so a trigger with both Shift and Ctrl set shows as Shift.
        ModifierKey key = ModifierKey.NONE;
        if (trigger.isShiftPressed()) {
            key = ModifierKey.SHIFT;
        } else if (trigger.isControlPressed()) {
            key = ModifierKey.CTRL;
        } else if (trigger.isAltPressed()) {
            key = ModifierKey.ALT;
        }

        phase = new JComboBox<>();
        phasePresenter = new OverlayIconPanel(phase);
        DefaultComboBoxModel<ClickPhase> phaseModel;
        // Move rows can only drag and Resize rows only release; with a single entry each, their
        // phase combo is disabled below.
        if (action.label.equals("Move")) {
            phaseModel = new DefaultComboBoxModel<>(new ClickPhase[] { ClickPhase.DRAG });
        } else if (action.label.equals("Resize")) {
                phaseModel = new DefaultComboBoxModel<>(new ClickPhase[] { ClickPhase.RELEASE });
        } else {
            phaseModel = new DefaultComboBoxModel<>(new ClickPhase[] { ClickPhase.PRESS, ClickPhase.RELEASE });
        }
        phase.setModel(phaseModel);
        if (action.label.equals("Move") || action.label.equals("Resize")) {
            phase.setEnabled(false);
        }
        
        // captionCompact (bigLabel) shows while expanded and captionShort (label) while collapsed;
        // toggleDetails swaps their visibility.
        captionCompact = new JLabel(action.bigLabel, SwingConstants.CENTER);
        captionCompact.setVisible(false);
        captionShort = new JLabel(action.label, SwingConstants.CENTER);
        captionShort.setPreferredSize(new Dimension(45, captionShort.getPreferredSize().height));

        // Fixed pixel widths; each height keeps the component's own preferred height.
        mouseButton.setPreferredSize(new Dimension(85, mouseButton.getPreferredSize().height));
        dropdown.setPreferredSize(new Dimension(70, dropdown.getPreferredSize().height));
        modifierKey.setPreferredSize(new Dimension(65, modifierKey.getPreferredSize().height));
        phase.setPreferredSize(new Dimension(83, phase.getPreferredSize().height));

        toggler = new JButton();
        toggler.setIcon(hideIcon);
        toggler.setPreferredSize(new Dimension(40, deleteButton.getPreferredSize().height));
        deleteButton.setPreferredSize(new Dimension(40, deleteButton.getPreferredSize().height));
        
        GridBagConstraints gbc_detailsPanel = new GridBagConstraints();
        // The field now points at a new panel placed in row 2; this is the panel the compact strip
        // is built in and that toggleDetails refills on collapse.
        triggerPanel = new JPanel(new GridBagLayout());
        gbc_detailsPanel.fill = GridBagConstraints.BOTH;
        gbc_detailsPanel.gridy = 2;
        gbc_detailsPanel.gridwidth = 3;
        gbc_detailsPanel.weightx = 1;
        this.add(triggerPanel, gbc_detailsPanel);
        

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;

        c.gridx = 0;
        c.insets = new Insets(4, 2, 4, 2);
        c.weightx = 0;
        triggerPanel.add(toggler, c);
        c.weightx = 1;
        // captionCompact spans four columns from gridx 1, while captionShort fills only gridx 1;
        // they start in the same cell, and only one is visible at a time.
        c.gridwidth = 4;
        c.gridx++;
        triggerPanel.add(captionCompact, c);
        c.gridwidth = 1;
        triggerPanel.add(captionShort, c);
        c.gridx++;
        triggerPanel.add(mouseButton, c);
        c.gridx++;
        triggerPanel.add(dropdown, c);
        c.gridx++;
        triggerPanel.add(modifierKey, c);
        c.gridx++;
        triggerPanel.add(phasePresenter, c);
        c.gridx++;
        c.weightx = 0;
        triggerPanel.add(deleteButton, c);

        
        // Any button other than BUTTON1 maps to a right choice; for example, BUTTON1 with byIcon
        // true selects LEFT_X.
        boolean isLeftButton = trigger.getMouseButton() == MouseEvent.BUTTON1;
        boolean byIcon = trigger.isByIcon();
        MouseButtonChoice button = isLeftButton
                ? (byIcon ? MouseButtonChoice.LEFT_X : MouseButtonChoice.LEFT)
                : (byIcon ? MouseButtonChoice.RIGHT_X : MouseButtonChoice.RIGHT);
        mouseButton.setSelectedItem(button);
        dropdown.setSelectedItem(action);
        modifierKey.setSelectedItem(key);
        // Move rows skip this because their phase model holds only DRAG.
        if (!action.label.equals("Move")) {
            phase.setSelectedItem(trigger.isOnRelease() ? ClickPhase.RELEASE : ClickPhase.PRESS);
        }

        // Listeners are attached after the initial selections, so seeding the combos does not
        // trigger validation or the duplicate dialog.
        mouseButton.addActionListener(e -> onSelectionChanged());
        dropdown.addActionListener(e -> onSelectionChanged());
        modifierKey.addActionListener(e -> onSelectionChanged());
        phase.addActionListener(e -> onSelectionChanged());

        // Buy and Sell rows label the action choice as an order type, while Move, Cancel and
        // Resize rows label it as what it affects; any other label leaves the caption empty.
        String actionName = "";
        if (action.label.equals("Buy") || action.label.equals("Sell")) {
            actionName = "Order type:";
        } else if (action.label.equals("Move")) {
            actionName = "Affects:";
        } else if (action.label.equals("Cancel")) {
            actionName = "Affects:";
        } else if (action.label.equals("Resize")) {
            actionName = "Affects:";
        }
        caption = new JLabel(actionName);
        // Shows the selected action's details; the listener below refreshes the text on every
        // dropdown change, reverts included, and it is not guarded by shoutJustBeCalm.
        details = new JLabel(((DomSettings.OrderAction) dropdown.getSelectedItem()).getDetails());
        details.setToolTipText(details.getText());
        plus = new JLabel(" + keyboard ");
        this.button = new JLabel("Mouse button:");
        when = new JLabel("When button:");
        onPressed = new JLabel("Pressed is faster, but cannot be combined with dragging");
        onPressed.setToolTipText(onPressed.getText());

        details.setFont(details.getFont().deriveFont(Font.ITALIC, 10));
        onPressed.setFont(onPressed.getFont().deriveFont(Font.ITALIC, 10));

        dropdown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                details.setText(((DomSettings.OrderAction) dropdown.getSelectedItem()).getDetails());
                details.setToolTipText(details.getText());
            }
        });
        
        // Starts hidden and empty; it is filled with components only when the row is expanded.
        detailsPanel = new JPanel(new GridBagLayout());
        detailsPanel.setVisible(false);

        toggler.addActionListener(e -> {
            toggleDetails();
        });
        

        gbc_detailsPanel = new GridBagConstraints();
        gbc_detailsPanel.fill = GridBagConstraints.BOTH;
        gbc_detailsPanel.gridy = 3;
        gbc_detailsPanel.gridwidth = 3;
        gbc_detailsPanel.weightx = 1;
        this.add(detailsPanel, gbc_detailsPanel);
        

        triggerPanel.setBackground(ColorManager.getInstance().getColor("bookmap.A_LITTLE_BRIGHTER_THEN_BG"));
        detailsPanel.setBackground(ColorManager.getInstance().getColor("bookmap.A_LITTLE_BRIGHTER_THEN_BG"));

        // Runs once so the owner can react to the newly built row before any user change.
        updateCallback.run();
    }
    
    private void toggleDetails() {
        // A true state means the row is being expanded.
        boolean state = !detailsPanel.isVisible();
        detailsPanel.setVisible(state);
        captionCompact.setVisible(state);
        captionShort.setVisible(!state);
        // The phase hint labels show only for editable phase combos, so they stay hidden in Move
        // and Resize rows.
        when.setVisible(phase.isEnabled());
        onPressed.setVisible(phase.isEnabled());
        // Collapsed, the phase control is always visible; expanded, it is shown only when the
        // phase is editable.
        boolean phaseEnabled = state ? phase.isEnabled() : true;
        phasePresenter.setVisible(phaseEnabled);

        // In Swing, adding a component to a container removes it from its previous parent, so
        // these calls move the shared combos between detailsPanel and triggerPanel instead of
        // duplicating them.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.insets = new Insets(4, 2, 4, 2);
        // Expanded layout has three rows: caption with action dropdown and details, then mouse
        // button with modifier key, then phase with its hint.
        if (state) {
            detailsPanel.add(caption, c);
            c.gridx++;
            detailsPanel.add(dropdown, c);
            c.gridx++;
            c.gridwidth = 2;
            detailsPanel.add(details, c);
            c.gridwidth = 1;
            c.gridy++;
            c.gridx = 0;
            detailsPanel.add(button, c);
            c.gridx++;
            detailsPanel.add(mouseButton, c);
            c.gridx++;
            detailsPanel.add(plus, c);
            c.gridx++;
            detailsPanel.add(modifierKey, c);
            c.gridy++;
            c.gridx = 0;
            detailsPanel.add(when, c);
            c.gridx++;
            detailsPanel.add(phasePresenter, c);
            c.gridx++;
            c.gridwidth = 2;
            detailsPanel.add(onPressed, c);
            c.gridwidth = 1;
            toggler.setIcon(showIcon);
        } else {
            // Rebuilds the compact strip at gridy 0, in the same column order the constructor
            // used.
            c.weightx = 0;
            triggerPanel.add(toggler, c);
            c.weightx = 1;
            c.gridwidth = 4;
            c.gridx++;
            triggerPanel.add(captionCompact, c);
            c.gridwidth = 1;
            triggerPanel.add(captionShort, c);
            c.gridx++;
            triggerPanel.add(mouseButton, c);
            c.gridx++;
            triggerPanel.add(dropdown, c);
            c.gridx++;
            triggerPanel.add(modifierKey, c);
            c.gridx++;
            triggerPanel.add(phasePresenter, c);
            c.gridx++;
            c.weightx = 0;
            toggler.setIcon(hideIcon);
        }

        parentWindow.pack();
    }

    public DomSettings.ClickTrigger getClickTrigger() {
        return trigger;
    }

    private void validateTrigger() {
        validationCallback.apply(trigger, null);
    }

    /**
     * Copies the combo choices into the trigger, then validates them; both the commit and revert
     * paths end with the checkbox update at the bottom.
     */
    private void onSelectionChanged() {
        if (shoutJustBeCalm) {
            return;
        }

        // Copy taken before the trigger is overwritten, so a rejected change can be restored from
        // it.
        DomSettings.ClickTrigger oldTrigger = new DomSettings.ClickTrigger(trigger);

        int button;
        // Resize forces false even though its phase combo shows RELEASE; for Move the combo holds
        // DRAG, so the comparison also gives false.
        boolean onRelease = action.label.equals("Resize")
                ? false
                : (phase.getSelectedItem() == ClickPhase.RELEASE);

        boolean byIcon;
        // Only Cancel rows decode the "x" choices. For example, LEFT_X gives BUTTON1 with byIcon
        // true, and RIGHT gives BUTTON3 with byIcon false. Other rows treat anything but LEFT as
        // BUTTON3.
        if (action.label.equals("Cancel")) {
            button = (mouseButton.getSelectedItem() == MouseButtonChoice.LEFT || mouseButton.getSelectedItem() == MouseButtonChoice.LEFT_X)
                ? MouseEvent.BUTTON1 : MouseEvent.BUTTON3;
            byIcon = (mouseButton.getSelectedItem() == MouseButtonChoice.RIGHT_X || mouseButton.getSelectedItem() == MouseButtonChoice.LEFT_X);
        } else {
            button = (mouseButton.getSelectedItem() == MouseButtonChoice.LEFT)
                    ? MouseEvent.BUTTON1 : MouseEvent.BUTTON3;
            byIcon = false;
        }
            
        trigger.setMouseButton(button);
        trigger.setShiftPressed(modifierKey.getSelectedItem() == ModifierKey.SHIFT);
        trigger.setControlPressed(modifierKey.getSelectedItem() == ModifierKey.CTRL);
        trigger.setAltPressed(modifierKey.getSelectedItem() == ModifierKey.ALT);
        trigger.setOnRelease(onRelease);
        trigger.setByIcon(byIcon);
        

        DomSettings.OrderAction newOrderAction = (DomSettings.OrderAction) dropdown.getSelectedItem();
        // The trigger is already overwritten at this point, so the callback sees the proposed
        // values in the shared object together with the proposed action.
        if (validationCallback.apply(trigger, newOrderAction)) {
            action = newOrderAction;
            updateCallback.run();
        } else {
            // Set before the combos are reset, because each setSelectedItem fires the action
            // listeners; without the guard they would re-enter this method, validate again and
            // possibly show the dialog again.
            shoutJustBeCalm = true;

            boolean isLeftButton = oldTrigger.getMouseButton() == MouseEvent.BUTTON1;
            byIcon = oldTrigger.isByIcon();
            MouseButtonChoice oldButton = isLeftButton
                    ? (byIcon ? MouseButtonChoice.LEFT_X : MouseButtonChoice.LEFT)
                    : (byIcon ? MouseButtonChoice.RIGHT_X : MouseButtonChoice.RIGHT);
            ModifierKey oldKey = ModifierKey.NONE;
            if (oldTrigger.isShiftPressed()) {
                oldKey = ModifierKey.SHIFT;
            } else if (oldTrigger.isControlPressed()) {
                oldKey = ModifierKey.CTRL;
            } else if (oldTrigger.isAltPressed()) {
                oldKey = ModifierKey.ALT;
            }
            
            // Reads the combos before they are reverted, so the message names the rejected
            // selection.
            JOptionPane.showMessageDialog(this,
                    "Trigger is identical to an already existing one.\nMouse button: "
                            + mouseButton.getSelectedItem() + " + keyboard "
                            + modifierKey.getSelectedItem() + "\nReverting the change.",
                    "Duplicated trigger", JOptionPane.WARNING_MESSAGE);
            mouseButton.setSelectedItem(oldButton);
            modifierKey.setSelectedItem(oldKey);
            // Restores the dropdown to the last accepted action, which is still stored because it
            // was not replaced on this path.
            dropdown.setSelectedItem(action);

            phase.setSelectedItem(oldTrigger.isOnRelease() ? ClickPhase.RELEASE : ClickPhase.PRESS);

            // Cleared only after all combos are reset, so later user changes are handled again.
            shoutJustBeCalm = false;

            // The trigger was already overwritten above, so its old fields are put back. The
            // combos can't show every stored trigger (one modifier key only), so they aren't read.
            trigger.setMouseButton(oldTrigger.getMouseButton());
            trigger.setShiftPressed(oldTrigger.isShiftPressed());
            trigger.setControlPressed(oldTrigger.isControlPressed());
            trigger.setAltPressed(oldTrigger.isAltPressed());
            trigger.setOnRelease(oldTrigger.isOnRelease());
            trigger.setByIcon(oldTrigger.isByIcon());
        }
        
        // On the rejected path byIcon now holds the old trigger's value, so this reflects what is
        // stored. For example, an accepted switch to RIGHT_X disables the checkbox, and a later
        // accepted switch to RIGHT, while the checkbox is disabled, runs iconUncheckCallback.
        if (chickBoxForIcon.isEnabled() && byIcon) {
            chickBoxForIcon.setEnabled(false);
            chickBoxForIcon.setToolTipText("Unable to deselect because some cancel actions are using \"x\" icon");
        } else if (!chickBoxForIcon.isEnabled() && !byIcon) {
            iconUncheckCallback.run();
        }
    }

    /**
     * Sets the error icon on the phase overlay when true and clears it when false.
     */
    public void setHighlighted(boolean yes) {
        phasePresenter.setIcon(yes ? BookmapUiDefaults.errorIcon : null);
    }
    
    /**
     * Toggles only when the requested state differs from the one implied by the toggler icon, so
     * repeating a call with the same value has no further effect.
     */
    public void setExpanded(boolean state) {
        if (state && toggler.getIcon().equals(hideIcon)) {
            toggleDetails();
        } else
        if (!state && toggler.getIcon().equals(showIcon)) {
            toggleDetails();
        }
    }
}
