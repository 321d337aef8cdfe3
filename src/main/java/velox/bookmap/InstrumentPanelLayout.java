package velox.bookmap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.ArrayList;

/**
 * Places InstrumentPanels side by side from x = 0 at their preferred sizes. It uses the list given
 * to the constructor or setPanels rather than the container's children, so adding or removing
 * components does nothing here. Panels 120 and 80 px wide land at x 0 and x 120.
 */
class InstrumentPanelLayout implements LayoutManager {
	private ArrayList<InstrumentPanel> instrumentPanels;

	public InstrumentPanelLayout(ArrayList<InstrumentPanel> instrumentPanels) {
		this.setPanels(instrumentPanels);
	}

	/**
	 * Keeps the given list itself, so later changes to that list show on the next layout.
	 */
	public void setPanels(ArrayList<InstrumentPanel> instrumentPanels) {
		this.instrumentPanels = instrumentPanels;
	}

	public void addLayoutComponent(String name, Component comp) {
		// NOP
	}

	public void removeLayoutComponent(Component comp) {
		// NOP
	}

	/**
	 * Preferred width is the sum of preferred widths. The height comes from minimumLayoutSize,
	 * which takes the tallest preferred height.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		Dimension result = minimumLayoutSize(parent);
		result.width = 0;
		for (InstrumentPanel instrumentPanel : instrumentPanels) {
			result.width += instrumentPanel.getPreferredSize().getWidth();
		}
		return result;
	}

	public Dimension minimumLayoutSize(Container parent) {
		Dimension result = new Dimension(0, 0);
		for (InstrumentPanel instrumentPanel : instrumentPanels) {
			result.width += instrumentPanel.getMinimumSize().getWidth();
			result.height = (int) Math.max(result.height, instrumentPanel.getPreferredSize().getHeight());
		}
		return result;
	}

	public void layoutContainer(Container parent) {
		int x = 0;
		for (InstrumentPanel instrumentPanel : instrumentPanels) {
			instrumentPanel.setLocation(x, 0);
			instrumentPanel.setSize(instrumentPanel.getPreferredSize().width, instrumentPanel.getPreferredSize().height);
			x += instrumentPanel.getPreferredSize().width;
		}
	}
}
