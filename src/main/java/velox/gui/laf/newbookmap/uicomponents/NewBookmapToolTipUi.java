package velox.gui.laf.newbookmap.uicomponents;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ToolTipUI;

import org.apache.commons.lang3.SystemUtils;

import velox.bookmap.TooltipManager;

public class NewBookmapToolTipUi extends ToolTipUI {
    
    @Override
    public void installUI(JComponent arg) {
	
	
	    // On other systems this installs nothing and tooltips stay with the shared ToolTipManager.
	    if (!SystemUtils.IS_OS_WINDOWS) 
		return;
	    
	    if (arg instanceof JToolTip)
	    {
		    JToolTip ttip = (JToolTip)arg;
		     
		    // Fires each time the tooltip is pointed at a component. Each JComponent is handed
		    // from ToolTipManager to TooltipManager once, and the client property marks it
		    // as done. A null or non-JComponent value is ignored.
		    ttip.addPropertyChangeListener("component",new PropertyChangeListener() {
		
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
			    
			    String registred = "TooltipManagerRegistredKey";
			    if (evt.getNewValue() instanceof JComponent) {
				JComponent tcomp = (JComponent)evt.getNewValue();
				
				if (tcomp.getClientProperty(registred)== null) {
				    ToolTipManager.sharedInstance().unregisterComponent(tcomp);
				    TooltipManager.getInstance().addTipListeners(tcomp);
				    tcomp.putClientProperty(registred, registred);
				}
			    }
			    
			   
			}
		    });
		
	    }
	    
    }
    
    public static ComponentUI createUI(JComponent c) {
        return new NewBookmapToolTipUi();
    }
    
}
