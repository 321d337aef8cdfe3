/*
 * Spinner delegate that tracks whether the mouse is over any part of a spinner. One shared
 * listener is attached to the editor's text field and to both arrow buttons, and it flips the
 * owning spinner's hovered flag and repaints it.
 */
package velox.gui.laf.newbookmap.uicomponents;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthSpinnerUI;

public class NewBookmapSpinnerUi  extends SynthSpinnerUI implements StatisticGatherer{

    public static ComponentUI createUI(JComponent c) {
	StatisticGatherer.gather(c);
	return new NewBookmapSpinnerUi();
    }

    
    
    /**
     * Per-spinner state, written only by the shared hover listener on enter and exit of the text
     * field or arrow buttons.
     */
    public boolean hovered;
    
    private static final MouseListener hoverListener = new MouseListener() {
	
	@Override
	public void mouseReleased(MouseEvent e) { }
	
	@Override
	public void mousePressed(MouseEvent e) {}
	
	@Override
	public void mouseExited(MouseEvent e) { updateHover(e, false); }
	
	@Override
	public void mouseEntered(MouseEvent e) { updateHover(e, true); }
	
	@Override
	public void mouseClicked(MouseEvent e) { }
	
	// Walks up from the event source to the nearest JSpinner, sets its flag only if it uses this
	// UI, repaints it, and stops there; moving between children fires exit then enter, ending
	// true.
	public void updateHover(MouseEvent e, boolean state)
	{	
	    Container p = e.getComponent().getParent();
	    while(p != null ) {
		if (p instanceof JSpinner) {
		    if (((JSpinner)p).getUI() instanceof NewBookmapSpinnerUi) {
			((NewBookmapSpinnerUi)((JSpinner)p).getUI()).hovered = state;
		    }
		    p.repaint();
		    break;
		}
		p = p.getParent();
	    }
	}
    };
    
    
    protected JComponent createEditor() {
	JComponent ee = super.createEditor();
	// Custom editors that are not DefaultEditor have no known text field, so hover is tracked only
	// on the buttons.
	if (ee instanceof JSpinner.DefaultEditor) {
	    JTextField tf = ((JSpinner.DefaultEditor)ee).getTextField();
	    if (tf != null) tf.addMouseListener(hoverListener);
	}
	// Returns the spinner's installed editor, the same component the base method worked on.
	return spinner.getEditor();
    }
    
    protected Component createPreviousButton()
    {
	// The cast assumes the Synth base creates a JButton.
	JButton btn = (JButton)super.createPreviousButton();
	btn.addMouseListener(hoverListener);
	return btn;
    }
    
    protected Component createNextButton()
    {
	JButton btn = (JButton)super.createNextButton();
	btn.addMouseListener(hoverListener);
	return btn;
    }
    
}
