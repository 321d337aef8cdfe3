/*
 * Tree delegate keeping Synth behaviour that registers every tree for diagnostics on creation.
 */
package velox.gui.laf.newbookmap.uicomponents;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthTreeUI;

public class NewBookmapTreeUi extends SynthTreeUI implements StatisticGatherer{
    public static ComponentUI createUI(JComponent c) {
	StatisticGatherer.gather(c);
	return new NewBookmapTreeUi();
    }
}
