/*
 * Synth check box delegate; createUI reports the component through StatisticGatherer.gather and
 * then returns a new instance.
 */
package velox.gui.laf.newbookmap.uicomponents;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthCheckBoxUI;

public class NewBookmapCheckBoxUi extends SynthCheckBoxUI implements StatisticGatherer {

    public static ComponentUI createUI(JComponent c) {
        StatisticGatherer.gather(c);
        return new NewBookmapCheckBoxUi();
    }

}
