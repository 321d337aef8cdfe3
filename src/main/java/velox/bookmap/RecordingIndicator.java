/*
 * Shows a fixed-size square panel with a circle that is red while the host is recording and grey
 * otherwise. Clicking rebuilds a one-item popup offering stop or start for this feed, and hovering
 * sets a tooltip from the host's current state. The host's state listener triggers a repaint, so
 * the colour follows recording changes made elsewhere.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import velox.common.Utils;

public class RecordingIndicator extends JPanel {
    private static final Color RECORDING_COLOR = Color.RED;
    private static final Color IDLE_COLOR = Color.GRAY;

    private JPopupMenu popupMenu = new JPopupMenu();
    private final int size;
    private final RecordingHost host;
    private final String feedName;

    /**
     * Supplies the recording state the indicator reads and the switch it calls; state listeners
     * receive the new recording flag.
     */
    public interface RecordingHost {
        boolean isRecording();
        boolean isOrdersRecording();
        void setRecording(boolean val, String feedName);

        void addStateListener(Consumer<Boolean> listener);
    }

    public RecordingIndicator(RecordingHost host, int size, String feedName) {
        this.size = size;
        this.host = host;
        this.feedName = feedName;

        // The drawn circle is 14 pixels wide, so a smaller size would clip it.
        assert this.size >= 14;

        initMouseListener();
        setPreferredSize(new Dimension(this.size, this.size));
        setMinimumSize(new Dimension(this.size, this.size));
        setMaximumSize(new Dimension(this.size, this.size));

        setBackground(new Color(0, 0, 0, 255));

        // Not opaque, so the background colour set above is not filled and only the circle is
        // visible.
        setOpaque(false);

        host.addStateListener(r -> repaint());
    }

    private void initMouseListener() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The menu is rebuilt on every click so its single item matches whether recording
                // is running at that moment.
                buildPopupMenu();
                Point p = e.getPoint();
                popupMenu.show(RecordingIndicator.this, p.x, p.y);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // The tooltip is chosen on entry, so it reflects the state at hover time rather
                // than at construction.
                if (host.isRecording()) {
                    if (host.isOrdersRecording()) {
                        setToolTipText("Feed and orders are recording");
                    } else {
                        setToolTipText("Feed is recording");
                    }
                } else {
                    setToolTipText("Click to start recording");
                }
            };
        });
    }

    private void buildPopupMenu() {
        popupMenu.removeAll();

        JMenuItem menuItem = null;
        if (host.isRecording()) {
            menuItem = new JMenuItem("Stop recording");
            menuItem.addActionListener(e -> {
                stopRecording();
            });
        } else {
            menuItem = new JMenuItem("Start recording");
            menuItem.addActionListener(e -> {
                // Starting is ignored unless recording is allowed and not restricted; stopping is
                // never gated.
                if (!Utils.isRestricted(FeatureFlags.allowRecording) && FeatureFlags.allowRecording) {
                    startRecording();
                }
            });
        }

        popupMenu.add(menuItem);
    }

    private void stopRecording() {
        host.setRecording(false, feedName);
    }

    private void startRecording() {
        host.setRecording(true, feedName);
    }

    private Color currentColor() {
        return host.isRecording() ? RECORDING_COLOR : IDLE_COLOR;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        final int circleSize = 14;

        g.setColor(currentColor());
        // Centres the circle: for size 20 the offset is 20 / 2 - 14 / 2 = 3, so it spans pixels 3
        // to 17.
        g.fillOval(size / 2 - circleSize / 2, size / 2 - circleSize / 2, circleSize, circleSize);
    }
}
