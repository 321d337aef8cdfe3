/*
 * Swing scroll pane delegate that keeps stock Synth behaviour and only registers each styled
 * scroll pane for diagnostics.
 */
package velox.gui.laf.newbookmap.uicomponents;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthScrollPaneUI;

public class NewBookmapScrollPaneUi extends SynthScrollPaneUI implements StatisticGatherer{

	public static ComponentUI createUI(JComponent c) {
		StatisticGatherer.gather(c);
		return new NewBookmapScrollPaneUi();
	}
	
}
