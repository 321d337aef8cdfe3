/*
 * Synth label delegate; createUI passes the component to StatisticGatherer.gather and then returns
 * a new instance.
 */
package velox.gui.laf.newbookmap.uicomponents;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthLabelUI;

public class NewBookmapLabelUi extends SynthLabelUI implements StatisticGatherer {

    public static ComponentUI createUI(JComponent c) {
        StatisticGatherer.gather(c);
        return new NewBookmapLabelUi();
    }

}
