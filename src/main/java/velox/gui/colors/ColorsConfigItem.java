package velox.gui.colors;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.bookmap.PopupCloser;
import velox.bookmap.UiSizes;
import velox.colors.ColorsChangedListener;

/**
 * One adjustable colour: a label and a swatch button. The colour is kept in the colour interface
 * under the item's key; a pick is stored there and reported to the change listener. An item placed
 * in a popup menu closes the popup before the chooser opens.
 */
public class ColorsConfigItem extends JPanel {

    protected final String text;
    protected Color colorCurrent;

    private final String key;
    private final Color defaultColor;
    private final IndicatorColorInterface colorInterface;
    private final ColorsChangedListener changeListener;
    private final PopupCloser closer;
    private final JLabel label;
    private final JButton colorButton;

    public ColorsConfigItem(String text, Color defaultColor, IndicatorColorInterface cii,
            ColorsChangedListener changeListener) {
        this(text, text, defaultColor, cii, changeListener);
    }

    public ColorsConfigItem(String key, String text, Color defaultColor, IndicatorColorInterface cii,
            ColorsChangedListener changeListener) {
        this(key, text, true, defaultColor, cii, changeListener, null, false);
    }

    public ColorsConfigItem(String key, String text, boolean showLabel, Color defaultColor, IndicatorColorInterface cii,
            ColorsChangedListener changeListener, PopupCloser closer, boolean inMenu) {
        this(key, text, showLabel, defaultColor, cii, changeListener, closer, inMenu, new Insets(2, 5, 2, 5));
    }

    public ColorsConfigItem(String key, String text, boolean showLabel, Color defaultColor, IndicatorColorInterface cii,
            ColorsChangedListener changeListener, PopupCloser closer, boolean inMenu, Insets insets) {
        super(new FlowLayout(FlowLayout.LEADING, 5, 0));
        this.key = key;
        this.text = text;
        this.defaultColor = defaultColor;
        this.colorInterface = cii;
        this.changeListener = changeListener;
        this.closer = closer;
        this.colorCurrent = cii.getOrDefault(key, defaultColor);

        setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
        setOpaque(!inMenu);

        label = new JLabel(text == null ? "" : text);
        label.setVisible(showLabel);
        colorButton = new JButton();
        colorButton.setPreferredSize(UiSizes.colorButtonSize);
        colorButton.setBackground(colorCurrent);
        colorButton.setToolTipText(text);
        colorButton.addActionListener(e -> {
            if (this.closer != null) {
                this.closer.close();
            }
            onAdjust();
        });
        add(colorButton);
        add(label);
    }

    /**
     * Lets the user pick a new colour; the default asks with the standard chooser.
     */
    protected void onAdjust() {
        Color chosen = JColorChooser.showDialog(this, "Choose " + text + " color", colorCurrent);
        if (chosen != null) {
            setColor(chosen, true);
        }
    }

    /**
     * Stores the colour; notify also tells the change listener.
     */
    public void setColor(Color color, boolean notify) {
        colorCurrent = color;
        colorButton.setBackground(color);
        colorInterface.set(key, color);
        if (notify && changeListener != null) {
            changeListener.onColorsChanged();
        }
    }

    public Color getColor() {
        return colorCurrent;
    }

    /**
     * Shows the colour the colour interface holds now.
     */
    public void updateColor() {
        colorCurrent = colorInterface.getOrDefault(key, defaultColor);
        colorButton.setBackground(colorCurrent);
    }

    /**
     * Back to the default colour.
     */
    public void onRestore(boolean notify) {
        setColor(defaultColor, notify);
    }

    public JLabel getLabel() {
        return label;
    }
}
