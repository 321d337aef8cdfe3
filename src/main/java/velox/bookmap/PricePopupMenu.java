/*
 * Popup price picker that shows 15 consecutive prices around a center, with up/down arrow buttons,
 * mouse-wheel scrolling and an optional CLX button. showAt converts the integer price and step
 * into display units by dividing by scale. It stores the levels and listener, then shows the menu
 * left of the given point and centered on it vertically. Scrolling moves center, clampCenter
 * bounds it, and rebuildList refills the list and reselects the row for the starting price.
 * Picking a price reports it multiplied by scale and rounded, CLX reports 0, and cancelling calls
 * onCancel. The listener is assigned only in showAt, so showAt must come before any interaction.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PricePopupMenu extends JPopupMenu {
    /**
     * Both callbacks receive nothing computed from levels: onSelect gets the array passed to
     * showAt unchanged. Its value is the chosen display price times scale, rounded, or 0 from CLX.
     */
    public interface SelectionListener {
        void onSelect(int[] levels, int value);
        void onCancel();
    }

    private static final Dimension PRESET_SIZE = new Dimension(70, 20);


    /**
     * center is the middle row's value in display units. Its initial 8 matches the lower bound in
     * clampCenter for the default step of 1.
     */
    private double center = 8;
    /**
     * The starting price in display units, used only to find which row to highlight.
     */
    private double offset = 0;
    /**
     * Distance between adjacent rows in display units (the integer step divided by scale).
     */
    private double step = 1;
    private JList<Double> list;
    private JButton clxButton;
    private int[] levels;
    SelectionListener listener;
    /**
     * Integer units per display unit. showAt divides by it and onSelect multiplies by it, so both
     * sides stay in the caller's integer units.
     */
    private double scale = 1;

    /**
     * Rows whose value exceeds this are greyed and cannot be chosen. It is Double.MAX_VALUE when
     * unlimited, otherwise the starting price.
     */
    private double maxPrice;


    public PricePopupMenu() {
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0};
        gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
        setLayout(gridBagLayout);

        JPanel grid = new JPanel();
        insert(grid, 0);
        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[]{0, 0};
        gbl_panel.rowHeights = new int[]{0, 0, 0, 0};
        gbl_panel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
        gbl_panel.rowWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
        grid.setLayout(gbl_panel);

        JButton upArrowButton = new JButton(BookmapUiDefaults.createUpArrowIcon(BookmapUiDefaults.white));
        GridBagConstraints gbc_upArrowButton = new GridBagConstraints();
        gbc_upArrowButton.fill = GridBagConstraints.HORIZONTAL;
        gbc_upArrowButton.gridx = 0;
        gbc_upArrowButton.gridy = 0;
        grid.add(upArrowButton, gbc_upArrowButton);
        upArrowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each arrow click moves three rows, while each wheel notch moves one row.
                center += step * 3;
                clampCenter();
                rebuildList();
            }
        });
        upArrowButton.setPreferredSize(PRESET_SIZE);

        list = new JList<>(new DefaultListModel<>());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        GridBagConstraints gbc_list = new GridBagConstraints();
        gbc_list.fill = GridBagConstraints.BOTH;
        gbc_list.gridx = 0;
        gbc_list.gridy = 1;
        grid.add(list, gbc_list);

        ListCellRenderer renderer = new MaxLimitRenderer();
        list.setCellRenderer(renderer);
        list.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                Double selected = list.getSelectedValue();
                // Ignores a release with no selection, a non-left button, or a price above
                // maxPrice. The renderer only hides the highlight, and JList can still select such
                // rows, so this check is what blocks them. Example: scale 100 and selected 12.34
                // send 1234.
                if ((selected != null) && SwingUtilities.isLeftMouseButton(e) && (selected <= maxPrice)) {
                    listener.onSelect(levels, (int) Math.round(selected * scale));
                    setVisible(false);
                }
            }
        });
        ((DefaultListCellRenderer) list.getCellRenderer()).setHorizontalAlignment(SwingConstants.CENTER);

        JButton downArrowButton = new JButton(BookmapUiDefaults.createDownArrowIcon(BookmapUiDefaults.white));
        GridBagConstraints gbc_downArrowButton = new GridBagConstraints();
        gbc_downArrowButton.fill = GridBagConstraints.HORIZONTAL;
        gbc_downArrowButton.gridx = 0;
        gbc_downArrowButton.gridy = 2;
        grid.add(downArrowButton, gbc_downArrowButton);
        downArrowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                center -= step * 3;
                clampCenter();
                rebuildList();
            }
        });
        downArrowButton.setPreferredSize(PRESET_SIZE);

        clxButton = new JButton("CLX");
        GridBagConstraints gbc_clx = new GridBagConstraints();
        gbc_clx.fill = GridBagConstraints.HORIZONTAL;
        gbc_clx.gridx = 0;
        gbc_clx.gridy = 3;
        grid.add(clxButton, gbc_clx);

        clxButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // CLX always reports 0 as the value, together with the same levels array.
                listener.onSelect(levels, 0);
                setVisible(false);
            }
        });
        clxButton.setPreferredSize(PRESET_SIZE);

        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // getWheelRotation is negative when the wheel turns away from the user, so that
                // direction raises center. consume keeps the event from reaching other listeners.
                center -= e.getWheelRotation() * step;
                clampCenter();
                rebuildList();
                e.consume();
            }
        });

        addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // Cancelling is reported separately from selection, so the caller gets exactly one
                // of onSelect or onCancel for a popup closed by these paths.
                listener.onCancel();
            }
        });

        // Fills the list with the default rows so pack has a real size to measure before the first
        // showAt.
        rebuildList();
        pack();
    }

    public void showAt(Component invoker, int x, int y, int[] levels, int price, int step, boolean maxLimit,
                       SelectionListener listener, double scale, boolean show) {
        this.levels = levels;
        this.scale = scale;
        // Example: price 12345, scale 100 and step 25 give offset and center 123.45 and step 0.25.
        offset = price / scale;
        this.step = step / scale;
        center = price / scale;
        // Taken before clampCenter, so the cap is the caller's price even if clamping later moves
        // center.
        maxPrice = maxLimit ? Double.MAX_VALUE : center;

        // Clamping can move center away from the starting price. rebuildList then highlights that
        // price on another row, or on no row if it falls off the list.
        clampCenter();

        this.listener = listener;
        rebuildList();

        // Places the popup's right edge at x and its vertical middle at y.
        int locationX = x - getPreferredSize().width;
        int locationY = y - getPreferredSize().height / 2;
        clxButton.setVisible(show);
        show(invoker, locationX, locationY);
    }

    private void clampCenter() {
        // Keeps center between 8 and 999992 steps. The bottom row, center minus 7 steps, is then
        // at least 1 step, and the top row at most 999999 steps. Example: with step 0.25 a center
        // of 1.0 becomes 2.0.
        center = step * Math.max(center / step, 8);
        center = step * Math.min(center / step, 999992);
    }

    private void rebuildList() {
        DefaultListModel<Double> model = (DefaultListModel<Double>) list.getModel();
        model.clear();
        // Builds 15 rows, highest first: row 0 is center plus 7 steps and row 14 is center minus 7
        // steps.
        for (int i = 7; i >= -7; --i) {
            model.addElement(formatPrice(center + i * step));
        }
        list.clearSelection();
        // Row k holds center + (7 - k) * step, so the starting price sits at k = 7 + (center -
        // offset) / step. Example: after one up-arrow click center is offset + 3 steps, so the
        // index is 10. An index outside 0..14 leaves nothing selected.
        int selected = (int) Math.round(7 + center / step - offset / step);
        if ((selected >= 0) && (selected < model.getSize())) {
            list.setSelectedIndex(selected);
        }
    }

    public double formatPrice(double price) {
        // Delegates to TimerFactory.roundPrice with the current scale; the list stores these
        // returned values.
        return TimerFactory.roundPrice(price, scale);
    }

    // Greys out and blocks selection of prices above the allowed maximum
    final class MaxLimitRenderer extends DefaultListCellRenderer {

        private MaxLimitRenderer() {
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            // Checked at paint time, so rows above maxPrice are drawn disabled and never shown as
            // selected.
            boolean enabled = ((Double) value <= maxPrice);
            Component component = super.getListCellRendererComponent(
                    list, value, index, isSelected && enabled, cellHasFocus);
            component.setEnabled(enabled);
            return component;
        }
    }
}
