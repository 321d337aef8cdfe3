/*
 * Lays out an application window as four stacked slots: top, middle, bottom and center. Each slot
 * holds at most one child, which can be swapped, and only center takes extra height. When empty,
 * the center shows an instrument status view: a text label, an indeterminate progress bar, and
 * optional detail and status lines. One constructor attaches to a given frame and leaves frameless
 * true, so title and position restore leave that frame alone. The other creates its own JFrame,
 * installs this panel and an overlay glass pane, and, when embedded, restores saved bounds through
 * SettingsManager and saves them on every move or resize.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import velox.config.beans.Location;
import velox.config.beans.Size;
import velox.config.beans.WindowPosition;

public class WindowContentPanel extends JPanel {
    /**
     * Applied both to this panel and to the frame that the second constructor creates.
     */
    private static final Dimension MIN_SIZE = new Dimension(650, 380);

    private final JFrame frame;
    private String suffix = null;
    private String title = null;

    private JPanel rootPanel;
    private JPanel topPanel;
    private JPanel bottomPanel;
    private JPanel centerPanel;
    private JPanel middlePanel;
    private JPanel glassPane;

    private final boolean embedded;
    /**
     * Stays true unless the self-creating constructor runs; it guards restoreWindowPosition and
     * the frame title update.
     */
    private boolean frameless = true;

    // Instrument panel content
    private JPanel instrumentPanel;
    private JProgressBar progressBar;
    private JLabel instrumentLabel;
    private JLabel detailLabel;
    private JLabel statusLabel;

    /**
     * Creates the content panel for the given frame
     * 
     * @param embedded
     * @param frame
     */
    public WindowContentPanel(boolean embedded, JFrame frame) {
        this.embedded = embedded;
        this.frame = frame;

        setMinimumSize(MIN_SIZE);

        // Main panel
        rootPanel = this;
        rootPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        GridBagLayout gbl_rootPanel = new GridBagLayout();
        gbl_rootPanel.columnWidths = new int[] { 0, 0 };
        // Five row entries for four slots; only row 3, the center slot, has weight 1.0, so it
        // absorbs all extra height.
        gbl_rootPanel.rowHeights = new int[] { 0, 0, 0, 0, 0 };
        gbl_rootPanel.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
        gbl_rootPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
        rootPanel.setLayout(gbl_rootPanel);

        // TopPanel
        topPanel = new JPanel();
        GridBagConstraints gbc_topPanel = new GridBagConstraints();
        gbc_topPanel.fill = GridBagConstraints.BOTH;
        gbc_topPanel.gridx = 0;
        gbc_topPanel.gridy = 0;
        rootPanel.add(topPanel, gbc_topPanel);
        topPanel.setLayout(new BorderLayout(0, 0));

        // MiddlePanel
        middlePanel = new JPanel();
        GridBagConstraints gbc_middlePanel = new GridBagConstraints();
        gbc_middlePanel.fill = GridBagConstraints.BOTH;
        gbc_middlePanel.gridx = 0;
        gbc_middlePanel.gridy = 1;
        rootPanel.add(middlePanel, gbc_middlePanel);
        middlePanel.setLayout(new BorderLayout(0, 0));

        // BottomPanel
        bottomPanel = new JPanel();
        GridBagConstraints gbc_bottomPanel = new GridBagConstraints();
        gbc_bottomPanel.fill = GridBagConstraints.BOTH;
        gbc_bottomPanel.gridx = 0;
        gbc_bottomPanel.gridy = 2;
        rootPanel.add(bottomPanel, gbc_bottomPanel);
        bottomPanel.setLayout(new BorderLayout(0, 0));

        centerPanel = new JPanel();
        GridBagConstraints gbc_centerPanel = new GridBagConstraints();
        gbc_centerPanel.fill = GridBagConstraints.BOTH;
        gbc_centerPanel.gridx = 0;
        gbc_centerPanel.gridy = 3;
        rootPanel.add(centerPanel, gbc_centerPanel);
        centerPanel.setLayout(new BorderLayout(0, 0));

        // Create instrument panel content
        instrumentPanel = new JPanel();
        instrumentPanel.setBorder(new MatteBorder(1, 1, 1, 1, new Color(0, 0, 0)));
        centerPanel.add(instrumentPanel, BorderLayout.CENTER);
        instrumentPanel.setLayout(new GridBagLayout());

        GridBagConstraints gbc_instrumentLabel = new GridBagConstraints();
        gbc_instrumentLabel.fill = GridBagConstraints.HORIZONTAL;
        gbc_instrumentLabel.gridx = 0;
        gbc_instrumentLabel.gridy = 0;

        instrumentLabel = new JLabel("<No instrument text>");
        instrumentLabel.setHorizontalAlignment(SwingConstants.CENTER);
        instrumentPanel.add(instrumentLabel, gbc_instrumentLabel);

        GridBagConstraints gbc_progressBar = new GridBagConstraints();
        gbc_progressBar.fill = GridBagConstraints.HORIZONTAL;
        gbc_progressBar.gridx = 0;
        gbc_progressBar.gridy = 1;

        progressBar = new JProgressBar();
        // The bar copies the label's preferred size at this moment, which is the width of "<No
        // instrument text>"; later text changes do not resize it.
        progressBar.setMaximumSize(instrumentLabel.getPreferredSize());
        progressBar.setMinimumSize(instrumentLabel.getPreferredSize());
        progressBar.setPreferredSize(instrumentLabel.getPreferredSize());
        progressBar.setIndeterminate(true);
        instrumentPanel.add(progressBar, gbc_progressBar);

        detailLabel = new JLabel();
        detailLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // The same constraints object is reused after the progress bar is added. GridBagLayout
        // copies constraints on add, so the bar keeps zero insets, while the detail and status
        // labels both get a 50 px top inset.
        gbc_progressBar.insets = new Insets(50, 0, 0, 0);
        gbc_progressBar.gridy = 2;
        instrumentPanel.add(detailLabel, gbc_progressBar);

        statusLabel = new JLabel();
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        gbc_progressBar.gridy = 3;
        instrumentPanel.add(statusLabel, gbc_progressBar);

        // Glass pane used to show overlay panels below the middle panel
        glassPane = new JPanel();
        // A null layout so that showGlassPanel can place its child with explicit bounds.
        glassPane.setLayout(null);
        glassPane.setOpaque(false);
        glassPane.setVisible(false);

        revalidate();
    }

    /**
     * Creates the content panel together with its own frame
     * 
     * @param embedded
     */
    public WindowContentPanel(boolean embedded) {
        // The delegated constructor builds the whole layout first; frameless is cleared only
        // afterwards.
        this(embedded, new JFrame());

        frameless = false;

        // Populate main frame
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setContentPane(this);
        frame.setGlassPane(glassPane);
        frame.setMinimumSize(MIN_SIZE);

        if (embedded) {
            // Saved bounds are applied and tracked only for embedded windows.
            restoreWindowPosition();
            addFrameListener();
        }
    }

    private void addFrameListener() {
        // Every move or resize, including ones caused by restoreWindowPosition, writes the bounds
        // back to settings.
        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                saveWindowPosition();
            }
            
            @Override
            public void componentMoved(ComponentEvent e) {
                saveWindowPosition();
            }
        });
    }

    /**
     * Skips minimized frames so iconified coordinates are never stored. When maximized, only the
     * flag is written, so the last normal location and size are kept for un-maximizing.
     */
    private void saveWindowPosition() {
        if (!isMinimized()) {
            WindowPosition mainWindowPosition = SettingsManager.getInstance().getMainWindowPosition();
            boolean maximized = isMaximized();
            mainWindowPosition.setMaximized(maximized);
            if (!maximized) {
                Location location = new Location();
                location.setValueX(frame.getX());
                location.setValueY(frame.getY());
    
                mainWindowPosition.setLocation(location);
    
                Size size = new Size();
                size.setWidth(frame.getWidth());
                size.setHeight(frame.getHeight());
    
                mainWindowPosition.setSize(size);
            }
            SettingsManager.getInstance().setMainWindowPosition(mainWindowPosition);
        }
    }

    public void restoreWindowPosition() {
        // A frame passed in by the caller is left where it is.
        if (frameless)
            return;

        WindowPosition mainWindowPosition = SettingsManager.getInstance().getMainWindowPosition();
        // Un-maximizing first makes the following setLocation and setSize apply to the normal
        // bounds; the stored maximized state is reapplied last.
        setMaximized(false);
        
        Location location = mainWindowPosition.getLocation();
        Size size = mainWindowPosition.getSize();
        
        // If the stored location is not valid for the stored size, both revert to their defaults,
        // never just one of them.
        if (!location.isValid(size)) {
            location.loadDefaultSettings();
            size.loadDefaultSettings();
        }
        
        frame.setLocation(location.getValueX(), location.getValueY());
        frame.setSize(size.getWidth(), size.getHeight());
        
        setMaximized(mainWindowPosition.isMaximized());
    }

    /**
     * The top slot is replaced without revalidation and the center slot with it, so both changes
     * share one layout pass.
     */
    public void setTopAndCenter(JPanel topPanel, JPanel centerPanel) {
        replacePanel(this.topPanel, topPanel, false);
        setCenterPanel(centerPanel);
    }

    public void setTopPanel(JPanel panel) {
        replacePanel(topPanel, panel, true);
    }

    public void setBottomPanel(JPanel panel) {
        replacePanel(bottomPanel, panel, true);
    }

    public void setCenterPanel(JPanel panel) {
        // A null panel puts the instrument status view back in the center slot.
        if (panel == null) {
            replacePanel(centerPanel, instrumentPanel, true);
        } else {
            replacePanel(centerPanel, panel, true);
        }
    }

    public void setMiddlePanel(JPanel panel) {
        replacePanel(middlePanel, panel, true);
    }

    public void showGlassPanel(JPanel panel) {
        if (panel != null) {
            // Converts the bottom-left corner of the middle slot into glass-pane coordinates. For
            // example, a middle slot at y=40 that is 30 px tall places the overlay at y=70, just
            // below it, as wide as the slot and as tall as the overlay's preferred height. This
            // needs a completed layout, because before that the slot's size is zero.
            Point pt = SwingUtilities.convertPoint(middlePanel, new Point(0, middlePanel.getHeight()), glassPane);
            panel.setBounds(
                pt.x,
                pt.y,
                middlePanel.getWidth(),
                (int) panel.getPreferredSize().getHeight());
            glassPane.removeAll();
            glassPane.add(panel);
        }
        // Passing null only hides the glass pane; the previous overlay stays inside it until the
        // next non-null call replaces it.
        glassPane.setVisible(panel != null);
    }

    /**
     * Removes the slot's current child, if any, and installs the new one. With revalidate true the
     * window is laid out again, whether the slot is filled or cleared.
     */
    protected void replacePanel(JPanel parent, JPanel panel, boolean revalidate) {
        if (parent.getComponentCount() > 0) {
            parent.remove(0);
        }
        if (panel != null) {
            parent.add(panel, BorderLayout.CENTER);
        }
        if (revalidate) {
            // revalidate() is called on this whole panel, not on the slot, so the other slots are
            // laid out again too.
            revalidate();
        }
    }

    public boolean isEmbedded() {
        return embedded;
    }

    /**
     * Set suffix and update the title
     * 
     * @param suffix
     */
    public void setSuffix(String suffix) {
        // Stored before the title is rebuilt from the last raw title, so the suffix is appended to
        // it.
        this.suffix = suffix;

        // Update frame
        setTitle(title);
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Set title, with the suffix appended if it exists
     * 
     * @param title
     */
    public void setTitle(String title) {
        // The raw title is stored before the suffix is added, so later setSuffix calls rebuild
        // from it. For example, title "Main" with suffix "Replay" gives "Main        Replay" with
        // eight spaces, and a null title gives just "Replay".
        this.title = title;

        // Check if suffix should be added
        if (suffix != null) {
            if (title != null) {
                title += "        " + suffix;
            } else {
                title = suffix;
            }
        }
        
        if (!frameless) {
            frame.setTitle(title);
        }
    }

    /**
     * Check if main frame is in maximized state
     */
    public boolean isMaximized() {
        // True only when both the vertical and horizontal maximized bits are set; a frame
        // maximized in one direction only counts as not maximized.
        return ((frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH);
    }

    /**
     * Check if main frame is in minimized state
     */
    public boolean isMinimized() {
        return frame.getState() == Frame.ICONIFIED;
    }

    /**
     * Set maximized mode for main frame
     * 
     * @param maximized
     */
    public void setMaximized(boolean maximized) {
        // Remove MAXIMIZED_VERT and MAXIMIZED_HORIZ
        int state = frame.getExtendedState();
        // Clears both maximize bits and then sets both or neither, leaving other state bits such
        // as ICONIFIED unchanged.
        state &= ~(JFrame.MAXIMIZED_VERT | JFrame.MAXIMIZED_HORIZ);

        state |= maximized ? (JFrame.MAXIMIZED_VERT | JFrame.MAXIMIZED_HORIZ) : 0;

        // Apply new state
        frame.setExtendedState(state); // new state of our JFrame
    }

    public void setInstrumentText(String instrumentText, boolean showProgressBar, String detail, String status) {
        instrumentLabel.setText(instrumentText);

        progressBar.setVisible(showProgressBar);

        // A null detail or status hides its label and leaves the old text in place, ready for the
        // next non-null value.
        if (detail != null) {
            detailLabel.setText(detail);
        }
        detailLabel.setVisible(detail != null);

        if (status != null) {
            statusLabel.setText(status);
        }
        statusLabel.setVisible(status != null);
    }

    public JFrame getFrame() {
        return frame;
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        frame.setAlwaysOnTop(alwaysOnTop);
    }

    public boolean isFrameless() {
        return frameless;
    }

    /**
     * Runs whenever this panel leaves a displayable hierarchy, for example when its frame is
     * disposed, and drops every hotkey registered for the frame.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        HotkeyManager.unregisterAll(frame);
    }
}
