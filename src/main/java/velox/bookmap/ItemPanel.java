/*
 * Builds one row of the item list: a 170 by 32 button labelled with the name. Before the button
 * sits either a checkbox or an empty label with the checkbox's sizes, so buttons line up in both
 * cases. The id is fixed at construction and compared by matchesId. type is whatever string the
 * caller passes.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import velox.gui.laf.newbookmap.enums.Placement;

public class ItemPanel extends JPanel {
	public JCheckBox checkBox = new JCheckBox();
	public AbstractButton button;
	public String name;
	
	private final String id;
	public final String type;
	
	public String getId() {
		return id;
	}
	
	public boolean matchesId(String id) {
		return this.id.equals(id);
	}
	
	public String getItemName() {
		return name;
	}

	public ItemPanel(String name, boolean inverted, boolean withButton, ActionListener buttonAction, String id, String type) {
		this.name = name;
		this.id = id;
		this.type = type;
		checkBox.setName("item-checkbox-" + name);
		
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		// withButton selects a toggle button that keeps its pressed state; otherwise the button is
		// a plain push button.
		this.button = withButton ? new JToggleButton() : new JButton();
		button.setName("item-button-" + name);
		JPanel menuPanel = new JPanel();
		button.setText(name);
		button.setBorder(BorderFactory.createEmptyBorder());
		button.setPreferredSize(new Dimension(170, 32));
		BuildFlags.placementBinder.accept(button, Placement.STUDY);
		// This BorderLayout replaces the BoxLayout set above, and the row's content sits in its
		// WEST slot.
		setLayout(new BorderLayout(5, 5));
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
		checkBox.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
		
		if (inverted) {
			menuPanel.add(checkBox);
		} else {
			JLabel dummy = new JLabel("");
			dummy.setBorder(dummy.getBorder());
			dummy.setMinimumSize(checkBox.getMinimumSize());
			dummy.setPreferredSize(checkBox.getPreferredSize());
			dummy.setMaximumSize(checkBox.getMaximumSize());
			menuPanel.add(dummy);
		}
		
		menuPanel.add(button);
		// A null action leaves the button without a listener.
		if (buttonAction != null) {
			button.addActionListener(buttonAction);
		}
		
		add(menuPanel, BorderLayout.WEST);
	}
}
