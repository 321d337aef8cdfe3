/*
 * Synth radio button menu item delegate; every createUI call passes the component to
 * StatisticGatherer.gather before creating the instance.
 */
package velox.gui.laf.newbookmap.uicomponents;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthRadioButtonMenuItemUI;

public class NewBookmapRadioButtonMenuItemUi extends SynthRadioButtonMenuItemUI implements StatisticGatherer {

    public static ComponentUI createUI(JComponent c) {
        StatisticGatherer.gather(c);
        return new NewBookmapRadioButtonMenuItemUi();
    }

}
