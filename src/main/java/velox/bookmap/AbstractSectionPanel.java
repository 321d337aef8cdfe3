/*
 * Base for a study section laid out with a BorderLayout: content built from StrategyPanels fills
 * the center, and an optional HTML note sits at the bottom. The selected flag is mirrored onto the
 * checkbox of the menu item registered through setMenuItem. isActive needs both that flag and the
 * subclass's isAvailable.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import velox.common.Utils;
import velox.gui.StrategyPanel;

public abstract class AbstractSectionPanel extends PanelContainer implements StudyPanel {

	protected boolean selected = true;
	protected ItemPanel selectedItem = null;

	public AbstractSectionPanel() {
		super(new BorderLayout());
	}

	public AbstractSectionPanel(boolean selected) {
		this();
		this.selected = selected;
	}

	@Override
	public void setActive(boolean active) {
		this.selected = active;
		if (selectedItem != null) {
			selectedItem.checkBox.setSelected(active);
		}
	}

	/**
	 * Each StrategyPanel gets a reload listener. The listener repeats the whole supplier-and-build
	 * cycle later on the Swing event thread, but only while that panel is on screen. A null array
	 * leaves the section empty.
	 */
	public void loadPanels(Supplier<StrategyPanel[]> getPanels, Function<StrategyPanel[], JComponent> buildPanel) {
		StrategyPanel[] panels = getPanels.get();
		JComponent content = null;
		if (panels != null) {
			content = buildPanel.apply(panels);
			for (StrategyPanel panel : panels) {
				panel.addReloadListener(()->{
					SwingUtilities.invokeLater(()->{
						if (panel.isShowing()) {
							loadPanels(getPanels, buildPanel);
						}
					});
				});
			}
		}
		setContent(content);
	}
	
	/**
	 * removeAll also drops any note placed by addNote, so a note only survives if it is added
	 * after the content.
	 */
	public void setContent(JComponent content) {
		removeAll();
		if (content != null) {
			super.add(content, BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}

	public void addNote(String note, Integer colorSpec) {
		if (note == null) {
			return;
		}
		JTextPane l = Utils.createHtmlPane(note);
		JPanel p = new JPanel(new BorderLayout());
		p.add(new JSeparator(), BorderLayout.NORTH);
		p.add(l, BorderLayout.CENTER);
		super.add(p, BorderLayout.SOUTH);
	}
	
	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public boolean isActive() {
		return selected && isAvailable();
	}

	@Override
	public boolean isConfigurable() {
		return true;
	}

	@Override
	public void setMenuItem(ItemPanel item) {
		this.selectedItem = item;
	}

}
