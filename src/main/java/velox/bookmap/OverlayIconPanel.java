/*
 * Layers a transparent icon bar over a wrapped component with OverlayLayout, so a small icon
 * appears near the right edge on top of it. Focus requests, key and focus listener registration,
 * enabled state, visibility and tooltip text are passed to the wrapped component. Callers can then
 * treat the wrapper much like the component it covers. The icon is set later through setIcon and
 * is limited to 16 by 16 pixels.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;

public class OverlayIconPanel extends JPanel {

    public final JComponent overlaid;
    private JLabel iconLabel;

    public OverlayIconPanel(JComponent overlaid) {
        setLayout(new OverlayLayout(this));
        JPanel iconBar = new JPanel();
        // The bar is added first, which puts it at index 0. Swing paints that child last, above
        // the overlaid component.
        add(iconBar);
        iconBar.setOpaque(false);
        iconBar.setBackground(new Color(0, 0, 0, 0));
        this.overlaid = overlaid;
        add(this.overlaid);
        // The bar sits on top, so it gets the wrapped component's cursor; otherwise hovering the
        // overlay would show a different one.
        iconBar.setCursor(this.overlaid.getCursor());

        GridBagLayout panelLayout = new GridBagLayout();
        // Column 0 takes all spare width with weight 1.0, which pushes the icon in column 1 to the
        // right edge. The 5 px right inset keeps it off the border.
        panelLayout.columnWidths = new int[] { 1, 1, 0 };
        panelLayout.rowHeights = new int[] { 1, 0 };
        panelLayout.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
        panelLayout.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
        iconBar.setLayout(panelLayout);

        iconLabel = new JLabel("");
        iconLabel.setHorizontalAlignment(SwingConstants.TRAILING);

        GridBagConstraints gbcIcon = new GridBagConstraints();
        gbcIcon.insets = new Insets(0, 0, 0, 5);
        gbcIcon.gridx = 1;
        gbcIcon.gridy = 0;
        iconBar.add(iconLabel, gbcIcon);

    }

    /**
     * Returning false tells Swing that the children overlap. Swing then paints both layers for
     * each repaint rather than assuming they tile.
     */
    @Override
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    public void setIcon(Icon icon) {
        // An icon larger than 16 px in either direction is scaled to 16x16, so such icons must be
        // ImageIcons for the cast. Null or small icons are used as given; null clears the label.
        if (icon != null && (icon.getIconWidth() > 16 || icon.getIconHeight() > 16)) {
            icon = new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(16, 16, Image.SCALE_AREA_AVERAGING));
        }
        iconLabel.setIcon(icon);
    }

    @Override
    public void requestFocus() {
        overlaid.requestFocus();
    }

    @Override
    public synchronized void addKeyListener(KeyListener l) {
        overlaid.addKeyListener(l);
    }

    @Override
    public synchronized void removeKeyListener(KeyListener l) {
        overlaid.removeKeyListener(l);
    }

    @Override
    public synchronized void addFocusListener(FocusListener l) {
        overlaid.addFocusListener(l);
    }

    @Override
    public synchronized void removeFocusListener(FocusListener l) {
        overlaid.removeFocusListener(l);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        overlaid.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
        overlaid.setVisible(aFlag);
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        overlaid.setToolTipText(text);
    }

}
