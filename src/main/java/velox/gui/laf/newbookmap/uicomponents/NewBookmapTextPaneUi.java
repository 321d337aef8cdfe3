/*
 * Text pane delegate that keeps Synth behaviour and registers every text pane for diagnostics when
 * created.
 */
package velox.gui.laf.newbookmap.uicomponents;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthTextPaneUI;

public class NewBookmapTextPaneUi extends SynthTextPaneUI implements StatisticGatherer{
    public static ComponentUI createUI(JComponent c) {
	StatisticGatherer.gather(c);
	return new NewBookmapTextPaneUi();
    }
}
