package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.Painter;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import velox.gui.laf.newbookmap.enums.Placement;

// Button background painters, arrow icon factories, filtered button icons, random colour pair
// helpers and clipboard key bindings.
// Colours used here that are declared with the rest of the class:
//   private static final Color mediumBlue
//   private static final Color stoneBlue
//   private static final Color colorSlateLight
//   private static final Color tealSlate
//   private static final Color smokeSlate
//   public static final Color activeAccentColor
//   public static final Color colorBlueFocus
//   public static final Color pressedIconColor
//   private static final Color baseTextColor
public class BookmapUiDefaults 
{
	private static final Color brightBlue = new Color(11, 134, 220);
	private static final Color accentBlue = new Color(3, 169, 244);

    public static final Color colorSlate = new Color(69, 90, 100);
    public static final Color frost = new Color(174, 199, 211);
	public static final Color brandBlueColor  = new Color(0, 138, 201);  // #008AC9
	public static final Color accentColor = new Color(67, 92, 104);
	public static final Color hoverColor2 = new Color(96, 122, 135);
	public static final Color deepSlate2   = new Color(78, 100, 110);
	public static final Color colorPaleGray = new Color(181, 195, 202);
	public static final Color darkSteel   = new Color(60, 76, 84);
	public static final Color colorGray    = new Color(115, 130, 138);
	public static final Color disabledTextColor = stoneBlue;
  	/**
  	 * With alpha 0 this colour paints nothing visible under the normal source-over composite.
  	 */
  	public static final Color transparentColor  = new Color(0, 0, 0, 0);
 	private static final Color colorDividerBackground = smokeSlate;
	
	/**
	 * These constants are aliases of the palette colours declared with the rest of the class. They
	 * refer to the same Color objects, so the state colours follow that palette.
	 */
	private static final Color mediumBlueAccent = mediumBlue;
	private static final Color denimAlt = colorSlateLight;
	private static final Color disabledColor = tealSlate;
	public static final Color disabledIconColor = disabledColor;
	public static final Color disabledSelectedIconColor = pressedIconColor;
	public static final Color mediumBlueAccentTwo = mediumBlueAccent;
	public static final Color rolloverIconColor = baseTextColor;
	public static final Color oceanSecondary = colorBlueFocus;
	public static final Color selectedIconColor = activeAccentColor;
	public static List<ColorPair> colorPairs = new ArrayList<>();
	private static Dimension defaultSize = new Dimension(500, 200);
	private static final Random random = new Random();
	private static final Painter<Component> backgroundPainter;
	
	private static final UIDefaults defaults;
	
	/**
	 * A component counts as having the default background only when its colour equals the
	 * UIManager "background" entry exactly, alpha included. If the component differs, the painters
	 * use its own background colour instead of their state colour.
	 */
	private static boolean hasDefaultBackground(Component comp) 
	{
		return comp.getBackground().equals(UIManager.getColor("background"));
	}
	public static Color getNeutralColor() 
	{
		return colorDividerBackground;
	}
	public static int getBorderThickness() 
	{
		return 1;
	}
	public static int getArcSize() 
	{
		return 10;
	}
	/**
	 * A new Insets is returned on every call, so callers may change it without affecting others.
	 */
	public static Insets getNoInsets() 
	{
		return new Insets(0, 0, 0, 0);
	}
	public static Insets getPaddingInsets() 
	{
		return new Insets(6, 6, 6, 6);
	}
	/**
	 * The Dimension is stored as given, not copied. Later changes to the caller's object, or to
	 * the one returned by getDefaultSize, change the shared default.
	 */
	public static void setDefaultSize(Dimension size) 
	{
		defaultSize = size;
	}
	public static Dimension getDefaultSize() 
	{
		return defaultSize;
	}
	private static void installPainters() 
	{
		Painter defaultPainter = new Painter() 
		{
			@Override
			public void paint(Graphics2D g, Object component, int width, int height) 
			{
				paintByState(g, (Component) component, width, height);
			}
			// Placement takes precedence over ButtonKind, so SQUARE is honoured only when the
			// placement is absent or is none of the three handled values. The casts assume a
			// JComponent and throw ClassCastException for anything else.
			public void paintByState(Graphics2D g, Component component, int width, int height) 
			{
				Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
				ButtonKind kind = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
				if (placement != null && placement.equals(Placement.TOOLSBAR)) 
				{
					paintToolbar(g, component, width, height);
				}
				else if (placement != null && placement.equals(Placement.COLORS_CONFIG)) 
				{
					paintToggleState(g, component, width, height);
				}
				else if (placement != null && placement.equals(Placement.CALLOUTS)) 
				{
					paintCallout(g, component, width, height);
				}
				else if (kind != null && kind.equals(ButtonKind.SQUARE)) 
				{
					paintSquareBox(g, component, width, height);
				}
				else 
				{
					paintDefault(g, component, width, height);
				}
			}
			private void paintCallout(Graphics2D g, Component comp, int width, int height) 
			{
				// setRenderingHints replaces every hint on the Graphics2D, not only antialiasing.
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				if (hasDefaultBackground(comp)) 
				{
					g.setColor(brightBlue);
				}
				else 
				{
					g.setColor(comp.getBackground());
				}
				// Using the height as both arc sizes gives fully round ends. For example, a 60x20
				// button becomes a 20-pixel-thick pill with semicircular ends.
				g.fillRoundRect(0, 0, width, height, height, height);
			}
			private void paintSquareBox(Graphics2D g, Component comp, int width, int height) 
			{
				if (hasDefaultBackground(comp)) 
				{
					g.setColor(denimAlt);
				}
				else 
				{
					g.setColor(comp.getBackground());
				}
				// This leaves 1 pixel unpainted on the left and right and a 2-pixel strip at the
				// top, while the fill reaches the bottom edge. With a 30x20 button it covers x
				// 1..28 and y 2..19.
				g.fillRect(1, 2, width - 2, height - 2);
			}
			private void paintToggleState(Graphics2D g, Component component, int width, int height) 
			{
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				ButtonKind position = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
				// A COLORS_CONFIG component with no ButtonKind, or with a kind other than PILL or
				// CIRCLE, gets no background at all.
				if (position != null) 
				{
					if (ButtonKind.PILL.equals(position)) 
					{
						g.setColor(Color.WHITE);
						// The white full-size pill is painted first so that the 2-pixel inset fill
						// leaves a white ring. For example, with a 60x20 button the inner pill is
						// 56x16.
						g.fillRoundRect(0, 0, width, height, height, height);
						if (hasDefaultBackground(component)) 
						{
							g.setColor(denimAlt);
						}
						else 
						{
							g.setColor(component.getBackground());
						}
						g.fillRoundRect(2, 2, width - 4, height - 4, height, height);
					}
					else if (ButtonKind.CIRCLE.equals(position)) 
					{
						g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
						// transparentColor has zero alpha, so in this state the circle area shows
						// whatever lies behind it. A visible circle is drawn only by the hover and
						// pressed painters.
						g.setColor(transparentColor);
						g.fillRoundRect(0, 0, width, height, 5, 5);
					}
				}
			}
			private void paintDefault(Graphics2D g, Component component, int width, int height) 
			{
				if (hasDefaultBackground(component)) 
				{
					g.setColor(denimAlt);
				}
				else 
				{
					g.setColor(component.getBackground());
				}
				g.fillRect(0, 0, width, height);
			}
			private void paintToolbar(Graphics2D g, Component comp, int width, int height) 
			{
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				// In the default state a toolbar button always shows its own background, even when
				// that background is the UIManager default.
				g.setColor(comp.getBackground());
				g.fillRoundRect(0, 0, width, height, 5, 5);
			}
		};
		Painter hoverPainter = new Painter() 
		{
			@Override
			public void paint(Graphics2D g, Object component, int width, int height) 
			{
				paintByState(g, (Component) component, width, height);
			}
			public void paintByState(Graphics2D g, Component component, int width, int height) 
			{
				Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
				ButtonKind kind = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
				if (placement != null && placement.equals(Placement.TOOLSBAR)) 
				{
					paintToolbar(g, component, width, height);
				}
				else if (placement != null && placement.equals(Placement.COLORS_CONFIG)) 
				{
					paintToggleState(g, component, width, height);
				}
				else if (placement != null && placement.equals(Placement.CALLOUTS)) 
				{
					paintCallout(g, component, width, height);
				}
				else if (kind != null && kind.equals(ButtonKind.SQUARE)) 
				{
					paintSquareBox(g, component, width, height);
				}
				else 
				{
					paintDefault(g, component, width, height);
				}
			}
			private void paintCallout(Graphics2D g, Component comp, int width, int height) 
			{
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				if (hasDefaultBackground(comp)) 
				{
					g.setColor(accentBlue);
				}
				else 
				{
					g.setColor(comp.getBackground());
				}
				g.fillRoundRect(0, 0, width, height, height, height);
			}
			private void paintSquareBox(Graphics2D g, Component comp, int width, int height) 
			{
				if (hasDefaultBackground(comp)) 
				{
					g.setColor(accentBlue);
				}
				else 
				{
					g.setColor(comp.getBackground());
				}
				g.fillRect(1, 2, width - 2, height - 2);
			}
			private void paintToggleState(Graphics2D g, Component component, int width, int height) 
			{
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				ButtonKind position = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
				if (position != null) 
				{
					if (ButtonKind.PILL.equals(position)) 
					{
						g.setColor(component.getBackground());
						g.fillRoundRect(0, 0, width, height, height, height);
					}
					else if (ButtonKind.CIRCLE.equals(position)) 
					{
						g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
						if (hasDefaultBackground(component)) 
						{
							g.setColor(accentBlue);
						}
						else 
						{
							g.setColor(component.getBackground());
						}
						g.fillOval(0, 0, width, height);
					}
				}
			}
			private void paintDefault(Graphics2D g, Component component, int width, int height) 
			{
				if (hasDefaultBackground(component)) 
				{
					g.setColor(accentBlue);
				}
				else 
				{
					g.setColor(component.getBackground());
				}
				g.fillRect(0, 0, width, height);
			}
			private void paintToolbar(Graphics2D g, Component comp, int width, int height) 
			{
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				// The hover accent is used when the background is the default or when the button
				// is marked HIGHLIGHTED. A HIGHLIGHTED toolbar button therefore lights up even
				// with a custom background.
				if (!hasDefaultBackground(comp) && ButtonKind.HIGHLIGHTED != ((JComponent) comp).getClientProperty(ButtonKind.class)) 
				{
					g.setColor(comp.getBackground());
				}
				else 
				{
					g.setColor(accentBlue);
				}
				g.fillRoundRect(0, 0, width, height, 5, 5);
			}
		};
		Painter pressedPainter = new Painter() 
		{
			@Override
			public void paint(Graphics2D g, Object component, int width, int height) 
			{
				paintByState(g, (Component) component, width, height);
			}
			public void paintByState(Graphics2D g, Component component, int width, int height) 
			{
				Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
				ButtonKind kind = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
				if (placement != null && placement.equals(Placement.TOOLSBAR)) 
				{
					paintToolbar(g, component, width, height);
				}
				else if (placement != null && placement.equals(Placement.COLORS_CONFIG)) 
				{
					paintToggleState(g, component, width, height);
				}
				else if (placement != null && placement.equals(Placement.CALLOUTS)) 
				{
					paintCallout(g, component, width, height);
				}
				else if (kind != null && kind.equals(ButtonKind.SQUARE)) 
				{
					paintSquareBox(g, component, width, height);
				}
				else 
				{
					paintDefault(g, component, width, height);
				}
			}
			private void paintCallout(Graphics2D g, Component comp, int width, int height) 
			{
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				if (hasDefaultBackground(comp)) 
				{
					g.setColor(mediumBlueAccent);
				}
				else 
				{
					g.setColor(comp.getBackground());
				}
				g.fillRoundRect(0, 0, width, height, height, height);
			}
			private void paintSquareBox(Graphics2D g, Component comp, int width, int height) 
			{
				if (hasDefaultBackground(comp)) 
				{
					g.setColor(mediumBlueAccent);
				}
				else 
				{
					g.setColor(comp.getBackground());
				}
				g.fillRect(1, 2, width - 2, height - 2);
			}
			private void paintToggleState(Graphics2D g, Component component, int width, int height) 
			{
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				ButtonKind position = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
				if (position != null) 
				{
					if (ButtonKind.PILL.equals(position)) 
					{
						g.setColor(component.getBackground());
						g.fillRoundRect(0, 0, width, height, height, height);
					}
					else if (ButtonKind.CIRCLE.equals(position)) 
					{
						g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
						if (hasDefaultBackground(component)) 
						{
							g.setColor(mediumBlueAccent);
						}
						else 
						{
							g.setColor(component.getBackground());
						}
						g.fillOval(0, 0, width, height);
					}
				}
			}
			private void paintDefault(Graphics2D g, Component component, int width, int height) 
			{
				if (hasDefaultBackground(component)) 
				{
					g.setColor(mediumBlueAccent);
				}
				else 
				{
					g.setColor(component.getBackground());
				}
				g.fillRect(0, 0, width, height);
			}
			private void paintToolbar(Graphics2D g, Component comp, int width, int height) 
			{
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				// Same rule as on hover: HIGHLIGHTED or default-background toolbar buttons take
				// the pressed accent.
				if (!hasDefaultBackground(comp) && ButtonKind.HIGHLIGHTED != ((JComponent) comp).getClientProperty(ButtonKind.class)) 
				{
					g.setColor(comp.getBackground());
				}
				else 
				{
					g.setColor(mediumBlueAccent);
				}
				g.fillRoundRect(0, 0, width, height, 5, 5);
			}
		};
		Painter disabledPainter = new Painter() 
		{
			@Override
			public void paint(Graphics2D g, Object component, int width, int height) 
			{
				paintByState(g, (Component) component, width, height);
			}
			public void paintByState(Graphics2D g, Component component, int width, int height) 
			{
				Placement placement = (Placement) ((JComponent) component).getClientProperty(Placement.class);
				ButtonKind kind = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
				if (placement != null && placement.equals(Placement.TOOLSBAR)) 
				{
					paintToolbar(g, component, width, height);
				}
				else if (placement != null && placement.equals(Placement.COLORS_CONFIG)) 
				{
					paintToggleState(g, component, width, height);
				}
				else if (placement != null && placement.equals(Placement.CALLOUTS)) 
				{
					paintCallout(g, component, width, height);
				}	
				else if (kind != null && kind.equals(ButtonKind.SQUARE)) 
				{
					paintSquareBox(g, component, width, height);
				}
				else 
				{
					paintDefault(g, component, width, height);
				}
			}
			private void paintCallout(Graphics2D g, Component comp, int width, int height) 
			{
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				if (hasDefaultBackground(comp)) 
				{
					g.setColor(disabledColor);
				}
				else 
				{
					g.setColor(comp.getBackground());
				}
				g.fillRoundRect(0, 0, width, height, height, height);
			}
			private void paintSquareBox(Graphics2D g, Component comp, int width, int height) 
			{
				if (hasDefaultBackground(comp)) 
				{
					g.setColor(disabledColor);
				}
				else 
				{
					g.setColor(comp.getBackground());
				}
				g.fillRect(1, 2, width - 2, height - 2);
			}
			private void paintToggleState(Graphics2D g, Component component, int width, int height) 
			{
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				ButtonKind position = (ButtonKind) ((JComponent) component).getClientProperty(ButtonKind.class);
				if (position != null) 
				{
					if (ButtonKind.PILL.equals(position)) 
					{
						g.setColor(component.getBackground());
						g.fillRoundRect(0, 0, width, height, height, height);
					}
					else if (ButtonKind.CIRCLE.equals(position)) 
					{
						g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
						g.setColor(transparentColor);
						g.fillRoundRect(0, 0, width, height, 5, 5);
					}
				}
			}
			private void paintDefault(Graphics2D g, Component component, int width, int height) 
			{
				if (hasDefaultBackground(component)) 
				{
					g.setColor(disabledColor);
				}
				else 
				{
					g.setColor(component.getBackground());
				}
				g.fillRect(0, 0, width, height);
			}
			private void paintToolbar(Graphics2D g, Component comp, int width, int height) 
			{
			}
		};
		// Focus alone does not change the look, so Focused and Default+Focused reuse the default
		// painter. Any combination containing MouseOver uses the hover painter, and any containing
		// Pressed uses the pressed painter.
		defaults.put("Button[Default].backgroundPainter", defaultPainter);
		defaults.put("Button[Focused].backgroundPainter", defaultPainter);
		defaults.put("Button[Pressed].backgroundPainter", pressedPainter);
		defaults.put("Button[Disabled].backgroundPainter", disabledPainter);
		defaults.put("Button[Enabled].backgroundPainter", defaultPainter);
		defaults.put("Button[MouseOver].backgroundPainter", hoverPainter);
		defaults.put("Button[Default+Focused+MouseOver].backgroundPainter", hoverPainter);
		defaults.put("Button[Default+Focused+Pressed].backgroundPainter", pressedPainter);
		defaults.put("Button[Default+Focused].backgroundPainter", defaultPainter);
		defaults.put("Button[Default+MouseOver].backgroundPainter", hoverPainter);
		defaults.put("Button[Default+Pressed].backgroundPainter", pressedPainter);
		defaults.put("Button[Focused+MouseOver].backgroundPainter", hoverPainter);
		defaults.put("Button[Focused+Pressed].backgroundPainter", pressedPainter);
		// Disabled button text shares stoneBlue with the rest of the palette through
		// disabledTextColor.
		defaults.put("Button[Disabled].textForeground", disabledTextColor);
	}
	/**
	 * Every state icon is a tinted copy of the same normal icon. That icon must be an ImageIcon,
	 * or the cast throws ClassCastException; a null icon throws IllegalStateException. Call this
	 * again after changing the icon, because the derived icons are not rebuilt on their own.
	 */
	public static void applyFilteredIcons(AbstractButton button) 
	{
		if (button.getIcon() != null) 
		{
			ImageProducer source = ((ImageIcon) button.getIcon()).getImage().getSource();
			button.setDisabledIcon(new ImageIcon(button.createImage(new FilteredImageSource(source, new ColorTintFilter(disabledIconColor)))));
			button.setDisabledSelectedIcon(new ImageIcon(button.createImage(new FilteredImageSource(source, new ColorTintFilter(disabledSelectedIconColor)))));
			// mediumBlueAccentTwo is an alias of mediumBlueAccent, so a pressed icon is tinted
			// with the same colour as the pressed background.
			button.setPressedIcon(new ImageIcon(button.createImage(new FilteredImageSource(source, new ColorTintFilter(mediumBlueAccentTwo)))));
			button.setRolloverIcon(new ImageIcon(button.createImage(new FilteredImageSource(source, new ColorTintFilter(rolloverIconColor)))));
			button.setRolloverSelectedIcon(new ImageIcon(button.createImage(new FilteredImageSource(source, new ColorTintFilter(oceanSecondary)))));
			button.setSelectedIcon(new ImageIcon(button.createImage(new FilteredImageSource(source, new ColorTintFilter(selectedIconColor)))));
		}
		else 
		{
			throw new IllegalStateException("setFiltredIcons faild, normal icon is null | Button : " + button);
		}
	}
	/**
	 * colorPairs must hold at least one pair, because nextInt(0) throws IllegalArgumentException
	 * on an empty list.
	 */
	public static ColorPair pickRandomColorPair() 
	{
		return colorPairs.get(random.nextInt(colorPairs.size()));
	}
	/**
	 * Each channel is drawn from 0 to 254, since nextInt(255) never returns 255. A pair is retried
	 * by recursion while the difference of the channel sums lies strictly between -300 and 300.
	 * For example, (200,200,200) against (50,50,50) gives 450 and is kept, while (100,100,100)
	 * against (50,50,50) gives 150 and is drawn again.
	 */
	public static ColorPair generateRandomColorPair() 
	{
		int r1 = random.nextInt(255);
		int g1 = random.nextInt(255);
		int b1 = random.nextInt(255);
		int r2 = random.nextInt(255);
		int g2 = random.nextInt(255);
		int b2 = random.nextInt(255);
		int sum = r1 + g1 + b1 - r2 - g2 - b2;
		// Draw again while the two colours' channel sums are too close
		if ((sum > -300 && sum < 0) || (sum < 300 && sum > 0)) 
		{
			return generateRandomColorPair();
		}
		Color first = new Color(r1, g1, b1);
		Color second = new Color(r2, g2, b2);
		return new ColorPair(first, second);
	}
	public static Icon createUpArrowIcon(Color color) 
	{
		// The icon reports a size of 0x0, so layout reserves no room for it. It ignores x and y
		// and centres itself on the whole component. For example, on a 20x16 component the points
		// are (6,10), (10,5) and (14,10).
		return new Icon() 
		{
			@Override
			public void paintIcon(Component component, Graphics g, int x, int y) 
			{
				int width = component.getWidth();
				int height = component.getHeight();
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				g2d.setColor(color);
				int[] xPoints = { (width / 2) - 4, width / 2, (width / 2) + 4 };
				int[] yPoints = { (height / 2) + 2, (height / 2) - 3, (height / 2) + 2 };
				g2d.fillPolygon(xPoints, yPoints, 3);
			}
			@Override
			public int getIconWidth() 
			{
				return 0;
			}
			@Override
			public int getIconHeight() 
			{
				return 0;
			}
		};
	}
	public static Icon createDownArrowIcon(Color color) 
	{
		// This has the same 0x0 size and centring as the up arrow, mirrored vertically. For
		// example, on a 20x16 component the points are (6,6), (10,11) and (14,6).
		return new Icon() 
		{
			@Override
			public void paintIcon(Component component, Graphics g, int x, int y) 
			{
				int width = component.getWidth();
				int height = component.getHeight();
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
				g2d.setColor(color);
				int[] xPoints = { (width / 2) - 4, width / 2, (width / 2) + 4 };
				int[] yPoints = { (height / 2) - 2, (height / 2) + 3, (height / 2) - 2 };
				g2d.fillPolygon(xPoints, yPoints, 3);
			}
			@Override
			public int getIconWidth() 
			{
				return 0;
			}
			@Override
			public int getIconHeight() 
			{
				return 0;
			}
		};
	}
	private static void bindClipboardShortcuts(InputMap inputMap) 
	{
		// The mask is the platform's menu modifier, so these bind to Ctrl on most systems and
		// Command on macOS.
		int menuShortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		// These action names match the javax.swing.text.DefaultEditorKit action names. A binding
		// has an effect only if the component's ActionMap holds an action under that name.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, menuShortcutMask), "copy-to-clipboard");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, menuShortcutMask), "cut-to-clipboard");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, menuShortcutMask), "paste-from-clipboard");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, menuShortcutMask), "select-all");
	}
}
