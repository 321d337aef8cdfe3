package velox.bookmap;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel that holds the program's setting sections and the panels strategies provide.
 */
public class PanelContainer extends JPanel {
    private static final long serialVersionUID = 1L;

    public PanelContainer() {
        super();
    }

    public PanelContainer(LayoutManager layout) {
        super(layout);
    }
}
