package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/**
 * Swing border that draws an antialiased rounded rectangle in one color and stroke thickness,
 * placed inside the inner padding. It reserves space for thickness, margin and padding. The
 * no-argument form takes every value from BookmapUiDefaults.
 */
public class RoundedBorder implements Border {

	private Color color;
	private int thickness;
	private int arcRadius;
	private Insets margin;
	private Insets innerPadding;

	public RoundedBorder(Color color, int thickness, int arcRadius, Insets margin, Insets innerPadding) {
		this.color = color;
		this.thickness = thickness;
		this.arcRadius = arcRadius;
		this.margin = margin;
		this.innerPadding = innerPadding;
	}

	public RoundedBorder() {
		this(BookmapUiDefaults.getNeutralColor(), BookmapUiDefaults.getBorderThickness(), BookmapUiDefaults.getArcSize(), BookmapUiDefaults.getNoInsets(), BookmapUiDefaults.getPaddingInsets());
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2d = (Graphics2D) g;
		// setRenderingHints replaces all hints on this Graphics with antialiasing alone. The
		// outline sits inside the padding; the margin does not move anything that is drawn.
		g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
		g2d.setStroke(new BasicStroke(thickness));
		g2d.setColor(color);
		g2d.drawRoundRect(x + innerPadding.left, y + innerPadding.top, width - innerPadding.left - innerPadding.right, height - innerPadding.top - innerPadding.bottom, arcRadius, arcRadius);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// Each side adds thickness, margin and padding, so thickness 2, margin 1 and padding 3
		// give 6.
		return new Insets(thickness + margin.top + innerPadding.top,
						  thickness + margin.left + innerPadding.left,
						  thickness + margin.bottom + innerPadding.bottom,
						  thickness + margin.right + innerPadding.right);
	}

	@Override
	public boolean isBorderOpaque() {
		// Not opaque, so whatever lies behind shows through outside the rounded corners.
		return false;
	}
}
