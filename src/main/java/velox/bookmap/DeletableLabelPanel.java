package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel showing a text label with a delete icon on its right side
 */
class DeletableLabelPanel extends JPanel {
    /**
     * Initialized only after super(...) returns. The JPanel constructor already calls
     * setBackground and setForeground, hence the null checks below.
     */
    private JLabel textLabel = new JLabel("", JLabel.LEFT);
    public JLabel iconLabel;

    public DeletableLabelPanel(String initText) {
        super(new BorderLayout());
        try {
            iconLabel = new JLabel(new ImageIcon(IconLoader.loadImage("resources/icons/delete.png", BuildFlags.iconColor)));
        } catch (IOException e) {
            // An icon that fails to load aborts construction with an unchecked exception.
            throw new RuntimeException(e);
        }
        textLabel.setText(initText);
        this.add(textLabel, BorderLayout.CENTER);
        this.add(iconLabel, BorderLayout.EAST);
        // Both labels are made opaque so the colors passed to setBackground are actually painted.
        iconLabel.setOpaque(true);
        textLabel.setOpaque(true);
    }

    @Override
    public void setBackground(Color bg) {
        if (textLabel == null) { // called from the super constructor before fields are initialized
            return;
        }
        // Colors go to the two labels only; the panel's own background is left unchanged.
        textLabel.setBackground(bg);
        iconLabel.setBackground(bg);
    }

    @Override
    public void setForeground(Color fg) {
        if (textLabel == null) { // called from the super constructor before fields are initialized
            return;
        }
        textLabel.setForeground(fg);
        iconLabel.setForeground(fg);
    }

    public void setIconVisible(boolean flag) {
        this.iconLabel.setVisible(flag);
    }

    @Override
    public String toString() {
        return textLabel.getText();
    }
}
