/*
 * Swing panel that hosts a WindowContentPanel, asks the embedded launcher's chart actions to open
 * a tab for the symbol in it, then fills itself with that panel.
 */
package velox.embedded;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

import velox.bookmap.WindowContentPanel;

public class BookmapRootPanel extends JPanel {

    public BookmapRootPanel(String symbol, JFrame jFrame, boolean isMock) {
        WindowContentPanel contentPanel = new WindowContentPanel(isMock, jFrame);

        setLayout(new BorderLayout());

        EmbeddedConfigurator.bookmapLauncher.chartActions().openTab(symbol, false, null, null, null, null, contentPanel);

        // With BorderLayout and no constraint, the panel goes to the center and takes the free
        // space.
        add(contentPanel);
    }

}
