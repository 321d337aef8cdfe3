package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JPanel;

import velox.api.layer1.common.Log;

/**
 * Panel that draws the framebuffer image of the chart over its contents when
 * the "screenshot" system property is set.
 */
@SuppressWarnings("serial")
public class ScreenshotPanel extends JPanel {
    public final BookMapCanvas chart;

    public ScreenshotPanel(BookMapCanvas chart) {
        super();
        setLayout(new BorderLayout());
        add(chart, BorderLayout.CENTER);
        this.chart = chart;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // Only the presence of the key is checked, so any value turns the mode on. The image is
        // drawn after super.paint so it covers the normally painted chart.
        if (System.getProperties().containsKey("screenshot")) {
            g.drawImage(chart.getFramebufferImage(), 0, 0, null);
            Log.debug("Rendering in screenshot mode");
        }

    }
}
