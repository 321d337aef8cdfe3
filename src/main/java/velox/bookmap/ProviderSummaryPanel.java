/*
 * Shows a provider status summary in a fixed 200×17 transparent strip, with a second form of the
 * same summary as the label's tooltip.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.SortedMap;

import javax.swing.JLabel;
import javax.swing.JPanel;

import velox.api.layer1.data.ProviderType;

@SuppressWarnings("serial")
class ProviderSummaryPanel extends JPanel {

    JLabel valueLabel = new JLabel("");

    ProviderSummaryPanel() {
        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0, 20, 0, 20);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 0;
        add(valueLabel, c);

        valueLabel.setFont(valueLabel.getFont().deriveFont(12f));
        // The label and the panel both use the theme's transparent colour and are non-opaque, so
        // the parent's background shows through.
        valueLabel.setBackground(ColorManager.getInstance().getColor("bookmap.TRANSPARENT"));
        valueLabel.setOpaque(false);
        setBackground(ColorManager.getInstance().getColor("bookmap.TRANSPARENT"));
        setOpaque(false);

        setPreferredSize(new Dimension(200, 17));
        setMinimumSize(new Dimension(200, 17));
    }

    /**
     * Builds text twice from the same statuses: with flag true for the label and false for the
     * tooltip. getParent must be non-null, so the panel has to be inside a container before this
     * is called.
     */
    public void setSummary(SortedMap<ProviderType, MultiplatformLiveChart.ProviderStatus> statuses) {
        valueLabel.setText(MultiplatformLiveChart.ConnectionTooltips.buildTooltip(statuses, true));
        valueLabel.setToolTipText(MultiplatformLiveChart.ConnectionTooltips.buildTooltip(statuses, false));
        valueLabel.revalidate();
        getParent().repaint();
    }
}
