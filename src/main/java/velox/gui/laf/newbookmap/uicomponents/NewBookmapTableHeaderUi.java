/*
 * Table header delegate that registers headers for diagnostics and forces their preferred height
 * from a UI default.
 */
package velox.gui.laf.newbookmap.uicomponents;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthTableHeaderUI;

public class NewBookmapTableHeaderUi extends SynthTableHeaderUI  implements StatisticGatherer{
    public static ComponentUI createUI(JComponent c) {
	StatisticGatherer.gather(c);
	return new NewBookmapTableHeaderUi();
    }
    
    public Dimension  getPreferredSize(JComponent c)
    {
	Dimension d = super.getPreferredSize(c);
	// Width stays as computed; if the key is absent getInt yields 0.
	d.height = UIManager.getInt("TableHeader.height");
	return d;
    }
}
