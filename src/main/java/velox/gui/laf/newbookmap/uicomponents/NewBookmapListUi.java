/*
 * Synth list delegate; createUI reports the component through StatisticGatherer.gather, then
 * returns a fresh delegate.
 */
package velox.gui.laf.newbookmap.uicomponents;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthListUI;

public class NewBookmapListUi extends SynthListUI implements StatisticGatherer {

    public static ComponentUI createUI(JComponent c) {
        StatisticGatherer.gather(c);
        return new NewBookmapListUi();
    }

}
