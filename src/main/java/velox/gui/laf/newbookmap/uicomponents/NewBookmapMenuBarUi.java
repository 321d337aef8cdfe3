/*
 * Synth menu bar delegate; createUI passes each component to StatisticGatherer.gather before
 * returning a new instance.
 */
package velox.gui.laf.newbookmap.uicomponents;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthMenuBarUI;

public class NewBookmapMenuBarUi extends SynthMenuBarUI implements StatisticGatherer {

    public static ComponentUI createUI(JComponent c) {
        StatisticGatherer.gather(c);
        return new NewBookmapMenuBarUi();
    }

}
