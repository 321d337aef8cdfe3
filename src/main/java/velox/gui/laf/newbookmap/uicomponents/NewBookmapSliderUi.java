/*
 * Slider delegate built on SafeSliderUI that registers every slider it styles for diagnostics
 * before creating its UI.
 */
package velox.gui.laf.newbookmap.uicomponents;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;

import velox.bookmap.SafeSliderUI;

public class NewBookmapSliderUi extends SafeSliderUI implements StatisticGatherer{
    
    protected NewBookmapSliderUi(JSlider slider) {
	super(slider);
    }
    
    public static ComponentUI createUI(JComponent c) {
	StatisticGatherer.gather(c);
	// The component must be a JSlider, since the cast throws otherwise.
	return new NewBookmapSliderUi((JSlider)c);
    }
    
}
