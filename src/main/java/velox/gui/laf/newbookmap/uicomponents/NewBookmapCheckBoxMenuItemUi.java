/*
 * Synth check box menu item delegate; every createUI call passes the component to
 * StatisticGatherer.gather before creating the delegate.
 */
package velox.gui.laf.newbookmap.uicomponents;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthCheckBoxMenuItemUI;

public class NewBookmapCheckBoxMenuItemUi extends SynthCheckBoxMenuItemUI implements StatisticGatherer {

    public static ComponentUI createUI(JComponent c) {
        StatisticGatherer.gather(c);
        return new NewBookmapCheckBoxMenuItemUi();
    }

}
