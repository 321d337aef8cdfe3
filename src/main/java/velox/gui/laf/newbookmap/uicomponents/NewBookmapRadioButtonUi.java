/*
 * Synth radio button delegate; createUI reports the component via StatisticGatherer.gather and
 * returns a fresh instance.
 */
package velox.gui.laf.newbookmap.uicomponents;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthRadioButtonUI;

public class NewBookmapRadioButtonUi extends SynthRadioButtonUI implements StatisticGatherer {

    public static ComponentUI createUI(JComponent c) {
        StatisticGatherer.gather(c);
        return new NewBookmapRadioButtonUi();
    }

}
