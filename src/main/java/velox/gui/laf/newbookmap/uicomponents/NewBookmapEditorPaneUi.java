/*
 * Synth editor pane delegate; createUI first passes the component to StatisticGatherer.gather,
 * then returns a new instance.
 */
package velox.gui.laf.newbookmap.uicomponents;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthEditorPaneUI;

public class NewBookmapEditorPaneUi extends SynthEditorPaneUI implements StatisticGatherer {

    public static ComponentUI createUI(JComponent c) {
        StatisticGatherer.gather(c);
        return new NewBookmapEditorPaneUi();
    }

}
