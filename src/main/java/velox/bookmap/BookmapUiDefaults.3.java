package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import javax.swing.JComponent;
import javax.swing.Painter;
import javax.swing.UIDefaults;
import org.apache.commons.lang3.SystemUtils;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapPopupMenuSeparatorUi;
import velox.gui.laf.newbookmap.uicomponents.NewBookmapToolTipUi;

/**
 * Fills a UIDefaults table with state-keyed entries of the form "Component[State].property". Each
 * one maps a component state to a painter, color, inset or UI class name.
 */
public class BookmapUiDefaults {
	/**
	 * These are the frame colors: panelGrayColor for the enabled ring and list selection,
	 * darkColor for the disabled ring.
	 */
	private static final Color panelGrayColor = new Color(89, 102, 109);
	private static final Color darkColor = new Color(72, 92, 102);
	private static final Color charcoal = new Color(67, 84, 92);
	public static final Color darkSlateColor = new Color(69, 90, 100);
	public static final Color deepSlateColor = new Color(67, 92, 104);
	/**
	 * colorGray marks the focused or selected ring of the text components.
	 */
	public static final Color colorGray = new Color(115, 130, 138);
	private static final Color colorTableCellBackground = slateGrey;
	public static final Color disabledTextColor = stoneBlue;
	/**
	 * Alpha is 0, so this color carries no visible paint.
	 */
	public static final Color transparentColor = new Color(0, 0, 0, 0);

	/**
	 * The menu and field aliases below each point at one shared color object, so they all follow
	 * the color they name.
	 */
	private static final Color whiteColor = Color.WHITE;
	private static final Color menuBorderColor = borderColor;
	private static final Color menuLightAccent = lightAccentColor;
	private static final Color menuDarkAccent = darkAccentColor;
	private static final Color menuBaseColor = baseColor;
	private static final Color popupBaseColor = baseColor;
	private static final Color iconTintColor = menuHoverColor;
	private static final Color buttonBaseColor = baseColor;
	private static final Color buttonBorderColor = borderColor;
	private static final Color buttonLightAccent = lightAccentColor;
	private static final Color fieldBorderColor = borderColor;
	private static final Color fieldContrastColor = contrastColor;
	private static final Color fieldBaseColor = baseColor;
	private static final Color mutedBackground = mutedColor;
	private static final Color mutedForeground = mutedColor;
	private static final Color highlightBackground = highlightColor;

	/**
	 * This single instance is shared by every key that uses it, so it must not be modified in
	 * place.
	 */
	private static final Insets zeroMargins = new Insets(0, 0, 0, 0);
	/**
	 * Insets are top 11, left 14, bottom 10, right 13. This one instance is shared by radio-button
	 * and check-box menu items, and its fields are public, so changing it in place changes both.
	 */
	private static final Insets menuMargins = new Insets(11, 14, 10, 13);

	private static final Painter<Component> componentPainter;
	private static final Painter<Component> backgroundPainter;

	private static BufferedImage checkBoxNormalImage;
	private static BufferedImage checkActiveImage;
	private static BufferedImage checkBoxDisabledImage;
	private static BufferedImage checkBoxDisabledSelectedImage;
	private static BufferedImage checkBoxFocusedImage;
	private static BufferedImage checkBoxFocusedSelectedImage;

	private static BufferedImage radioIcon;
	private static BufferedImage radioActiveImage;
	private static BufferedImage radioDisabledImage;
	private static BufferedImage radioDisabledActiveImage;
	private static BufferedImage radioFocusedImage;
	private static BufferedImage radioFocusedSelectedImage;

	/**
	 * Every install method writes into this table, so it must be assigned before any of them runs,
	 * or put throws NullPointerException.
	 */
	private static final UIDefaults defaults;

	private static void installListDefaults() {
		Painter enabledPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(panelGrayColor);
				g2.fillRect(0, 0, width, height);

				g2.setColor(colorTableCellBackground);
				// The inner fill overwrites all but a 2px ring of the outer fill, so the order of
				// the two fills matters. For a 100x20 cell the ring is the panel gray and the
				// interior is the 96x16 rectangle at (2,2). The interior always uses the
				// table-cell color, not the list's own background.
				g2.fillRect(2, 2, width - 4, height - 4);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				// Swing hands the painted object in as Object. Anything that is not a Component
				// throws ClassCastException here.
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter disabledPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(darkColor);
				g2.fillRect(0, 0, width, height);

				g2.setColor(colorTableCellBackground);
				g2.fillRect(2, 2, width - 4, height - 4);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		defaults.put("List[Disabled].backgroundPainter", disabledPainter);
		defaults.put("List[Enabled].backgroundPainter", enabledPainter);

		// Selected list text sits on the same gray as the enabled frame, so selection has no
		// separate color.
		defaults.put("List[Selected].textBackground", panelGrayColor);

		defaults.put("List:\"List.cellRenderer\"[Disabled].background", panelGrayColor);
		defaults.put("List:\"List.cellRenderer\"[Disabled].textForeground", disabledTextColor);
		defaults.put("List:\"List.cellRenderer\"[Enabled].background", panelGrayColor);
	}

	private static void installTextAreaDefaults() {
		Painter enabledPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				// The painted object must be a JComponent, or this cast throws ClassCastException.
				// If the FrameMode client property is not set, the painter fills plainly with no
				// frame.
				FrameMode frame = (FrameMode)((JComponent)object).getClientProperty(FrameMode.class);

				// a 2px frame is drawn only when the component asks for it
				if (frame != null && frame == FrameMode.WITH_FRAME) {
					g2.setColor(panelGrayColor);
					g2.fillRect(0, 0, width, height);

					// The interior takes the component's own background, so setBackground still
					// shows inside the frame. Only the 2px ring carries the state color.
					g2.setColor(object.getBackground());
					g2.fillRect(2, 2, width - 4, height - 4);
				} else {
					g2.setColor(object.getBackground());
					g2.fillRect(0, 0, width, height);
				}
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter selectedPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				FrameMode frame = (FrameMode)((JComponent)object).getClientProperty(FrameMode.class);

				if (frame != null && frame == FrameMode.WITH_FRAME) {
					g2.setColor(colorGray);
					g2.fillRect(0, 0, width, height);

					g2.setColor(object.getBackground());
					g2.fillRect(2, 2, width - 4, height - 4);
				} else {
					g2.setColor(object.getBackground());
					g2.fillRect(0, 0, width, height);
				}
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter disabledPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				FrameMode frame = (FrameMode)((JComponent)object).getClientProperty(FrameMode.class);

				if (frame != null && frame == FrameMode.WITH_FRAME) {
					g2.setColor(darkColor);
					g2.fillRect(0, 0, width, height);

					g2.setColor(object.getBackground());
					g2.fillRect(2, 2, width - 4, height - 4);
				} else {
					g2.setColor(object.getBackground());
					g2.fillRect(0, 0, width, height);
				}
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		// UIDefaults.put with a null value removes the key from this table, so these states keep
		// no painter of their own here. Only the NotInScrollPane disabled state gets a framed
		// background; plain Disabled has none.
		defaults.put("TextArea[Disabled+NotInScrollPane].borderPainter", null);
		defaults.put("TextArea[Focused+NotInScrollPane].borderPainter", null);
		defaults.put("TextArea[Disabled].backgroundPainter", null);

		defaults.put("TextArea[Enabled+NotInScrollPane].borderPainter", null);
		defaults.put("TextArea[Enabled+NotInScrollPane].backgroundPainter", enabledPainter);

		defaults.put("TextArea[Enabled].backgroundPainter", enabledPainter);
		defaults.put("TextArea[Selected].backgroundPainter", selectedPainter);
		defaults.put("TextArea[Disabled+NotInScrollPane].backgroundPainter", disabledPainter);

		// Selected text in text areas and editor panes is drawn white on charcoal.
		defaults.put("TextArea[Selected].textBackground", charcoal);
		defaults.put("TextArea[Disabled+NotInScrollPane].textForeground", disabledTextColor);
		defaults.put("TextArea[Disabled].textForeground", disabledTextColor);
		defaults.put("TextArea[Selected].textForeground", Color.WHITE);
	}

	private static void installToolTipDefaults() {
		// Only Windows gets the custom tooltip UI; other systems keep the ToolTipUI they already
		// resolve. The value is a class name, which Swing loads by reflection when it creates the
		// UI, so renaming or moving that class breaks tooltips without a compile error.
		if (SystemUtils.IS_OS_WINDOWS)
			defaults.put("ToolTipUI", NewBookmapToolTipUi.class.getName());
	}

	private static void installLabelDefaults() {
		defaults.put("Label[Disabled].textForeground", disabledTextColor);
	}

	private static void installEditorPaneDefaults() {
		// The editor pane uses one shared painter for both enabled and disabled. Its state shows
		// only through the text color.
		defaults.put("EditorPane[Disabled].backgroundPainter", backgroundPainter);
		defaults.put("EditorPane[Enabled].backgroundPainter", backgroundPainter);

		defaults.put("EditorPane[Selected].textBackground", charcoal);

		defaults.put("EditorPane[Selected].textForeground", Color.WHITE);
		defaults.put("EditorPane[Disabled].textForeground", disabledTextColor);
	}

	private static void installPasswordFieldDefaults() {
		// The password field always gets the 2px frame; there is no FrameMode check as in the
		// text-area painters.
		Painter enabledPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(panelGrayColor);
				g2.fillRect(0, 0, width, height);

				g2.setColor(object.getBackground());
				g2.fillRect(2, 2, width - 4, height - 4);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter selectedPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(colorGray);
				g2.fillRect(0, 0, width, height);

				g2.setColor(object.getBackground());
				g2.fillRect(2, 2, width - 4, height - 4);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter disabledPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(darkColor);
				g2.fillRect(0, 0, width, height);

				g2.setColor(object.getBackground());
				g2.fillRect(2, 2, width - 4, height - 4);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		defaults.put("PasswordField[Disabled].borderPainter", null);
		defaults.put("PasswordField[Enabled].borderPainter", null);
		defaults.put("PasswordField[Focused].borderPainter", null);
		defaults.put("PasswordField[Enabled].backgroundPainter", enabledPainter);
		// Focus while enabled and the Selected state share the colorGray frame.
		defaults.put("PasswordField[Enabled+Focused].backgroundPainter", selectedPainter);
		defaults.put("PasswordField[Selected].backgroundPainter", selectedPainter);
		defaults.put("PasswordField[Disabled].backgroundPainter", disabledPainter);

		defaults.put("PasswordField[Selected].textForeground", Color.WHITE);
		defaults.put("PasswordField[Disabled].textForeground", disabledTextColor);
	}

	private static void installFormattedTextFieldDefaults() {
		Painter enabledPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(panelGrayColor);
				g2.fillRect(0, 0, width, height);

				g2.setColor(object.getBackground());
				g2.fillRect(2, 2, width - 4, height - 4);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		// This is the same ring-and-interior layout as the enabled painter, with colorGray as the
		// ring.
		Painter focusedPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(colorGray);
				g2.fillRect(0, 0, width, height);

				g2.setColor(object.getBackground());
				g2.fillRect(2, 2, width - 4, height - 4);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter disabledPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(darkColor);
				g2.fillRect(0, 0, width, height);

				g2.setColor(object.getBackground());
				g2.fillRect(2, 2, width - 4, height - 4);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		// Here Selected reuses the enabled frame; only Focused switches to the colorGray ring.
		defaults.put("FormattedTextField[Selected].backgroundPainter", enabledPainter);
		defaults.put("FormattedTextField[Disabled].backgroundPainter", disabledPainter);
		defaults.put("FormattedTextField[Enabled].backgroundPainter", enabledPainter);
		defaults.put("FormattedTextField[Focused].backgroundPainter", focusedPainter);

		// Removing the border painters leaves the 2px painted ring as the only visible edge.
		defaults.put("FormattedTextField[Enabled].borderPainter", null);
		defaults.put("FormattedTextField[Focused].borderPainter", null);
		defaults.put("FormattedTextField[Disabled].borderPainter", null);

		defaults.put("FormattedTextField[Selected].textForeground", Color.WHITE);
		defaults.put("FormattedTextField[Disabled].textForeground", disabledTextColor);
	}

	private static void installTextPaneDefaults() {
		Painter enabledPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(panelGrayColor);
				g2.fillRect(0, 0, width, height);

				g2.setColor(object.getBackground());
				g2.fillRect(2, 2, width - 4, height - 4);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter disabledPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(darkColor);
				g2.fillRect(0, 0, width, height);

				g2.setColor(object.getBackground());
				g2.fillRect(2, 2, width - 4, height - 4);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		defaults.put("TextPane[Disabled].backgroundPainter", disabledPainter);
		defaults.put("TextPane[Enabled].backgroundPainter", enabledPainter);
		defaults.put("TextPane[Disabled].textForeground", disabledTextColor);
	}

	private static void installRadioButtonMenuItemDefaults() {
		Painter radioPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(transparentColor);
				g2.fillRect(0, 0, width, height);

				// The icon is centred with integer division. For a 20px-wide cell and a 13px
				// image, x = 10 - 6 = 4. Every image field must be loaded before the first paint,
				// because a null image throws NullPointerException at getWidth().
				g2.drawImage(radioIcon, width / 2 - radioIcon.getWidth() / 2, height / 2 - radioIcon.getHeight() / 2, null);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter focusedPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(transparentColor);
				g2.fillRect(0, 0, width, height);

				g2.drawImage(radioFocusedImage, width / 2 - radioFocusedImage.getWidth() / 2, height / 2 - radioFocusedImage.getHeight() / 2, null);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter activePainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(transparentColor);
				g2.fillRect(0, 0, width, height);

				g2.drawImage(radioActiveImage, width / 2 - radioActiveImage.getWidth() / 2, height / 2 - radioActiveImage.getHeight() / 2, null);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter focusedSelectedPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(transparentColor);
				g2.fillRect(0, 0, width, height);

				g2.drawImage(radioFocusedSelectedImage, width / 2 - radioFocusedSelectedImage.getWidth() / 2, height / 2 - radioFocusedSelectedImage.getHeight() / 2, null);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter disabledPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(transparentColor);
				g2.fillRect(0, 0, width, height);

				g2.drawImage(radioDisabledImage, width / 2 - radioDisabledImage.getWidth() / 2, height / 2 - radioDisabledImage.getHeight() / 2, null);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter disabledActivePainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(transparentColor);
				g2.fillRect(0, 0, width, height);

				g2.drawImage(radioDisabledActiveImage, width / 2 - radioDisabledActiveImage.getWidth() / 2, height / 2 - radioDisabledActiveImage.getHeight() / 2, null);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		// The whole cell is filled with the tint, with no inset. It is set for both MouseOver
		// states, selected or not.
		Painter tintPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(iconTintColor);
				g2.fillRect(0, 0, width, height);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		defaults.put("RadioButtonMenuItem.contentMargins", menuMargins);
		// This is the pixel gap between the check icon and the text: 15 here, against 20 for
		// check-box menu items.
		defaults.put("RadioButtonMenuItem.textIconGap", 15);
		defaults.put("RadioButtonMenuItem[MouseOver].checkIconPainter", focusedPainter);
		defaults.put("RadioButtonMenuItem[Disabled].checkIconPainter", disabledPainter);
		defaults.put("RadioButtonMenuItem[Enabled].checkIconPainter", radioPainter);
		defaults.put("RadioButtonMenuItem[MouseOver+Selected].checkIconPainter", focusedSelectedPainter);
		defaults.put("RadioButtonMenuItem[Disabled+Selected].checkIconPainter", disabledActivePainter);
		defaults.put("RadioButtonMenuItem[Enabled+Selected].checkIconPainter", activePainter);

		defaults.put("RadioButtonMenuItem[MouseOver].backgroundPainter", tintPainter);
		defaults.put("RadioButtonMenuItem[MouseOver+Selected].backgroundPainter", tintPainter);

		// A null value removes the key, so enabled items keep whatever foreground resolves outside
		// this table. Only the disabled state is forced to disabledTextColor.
		defaults.put("RadioButtonMenuItem[Enabled].textForeground", null);
		defaults.put("RadioButtonMenuItem[Disabled].textForeground", disabledTextColor);
	}

	private static void installCheckBoxMenuItemDefaults() {
		Painter checkPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(transparentColor);
				g2.fillRect(0, 0, width, height);

				g2.drawImage(checkBoxNormalImage, width / 2 - checkBoxNormalImage.getWidth() / 2, height / 2 - checkBoxNormalImage.getHeight() / 2, null);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter activePainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(transparentColor);
				g2.fillRect(0, 0, width, height);

				g2.drawImage(checkActiveImage, width / 2 - checkActiveImage.getWidth() / 2, height / 2 - checkActiveImage.getHeight() / 2, null);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter focusedSelectedPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(transparentColor);
				g2.fillRect(0, 0, width, height);

				g2.drawImage(checkBoxFocusedSelectedImage, width / 2 - checkBoxFocusedSelectedImage.getWidth() / 2, height / 2 - checkBoxFocusedSelectedImage.getHeight() / 2, null);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter focusedPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(transparentColor);
				g2.fillRect(0, 0, width, height);

				g2.drawImage(checkBoxFocusedImage, width / 2 - checkBoxFocusedImage.getWidth() / 2, height / 2 - checkBoxFocusedImage.getHeight() / 2, null);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter disabledSelectedPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(transparentColor);
				g2.fillRect(0, 0, width, height);

				g2.drawImage(checkBoxDisabledSelectedImage, width / 2 - checkBoxDisabledSelectedImage.getWidth() / 2, height / 2 - checkBoxDisabledSelectedImage.getHeight() / 2, null);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter disabledPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(transparentColor);
				g2.fillRect(0, 0, width, height);

				g2.drawImage(checkBoxDisabledImage, width / 2 - checkBoxDisabledImage.getWidth() / 2, height / 2 - checkBoxDisabledImage.getHeight() / 2, null);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		Painter tintPainter = new Painter() {
			public void paintByState(Graphics2D g2, Component object, int width, int height) {
				g2.setColor(iconTintColor);
				g2.fillRect(0, 0, width, height);
			}

			@Override
			public void paint(Graphics2D g, Object object, int width, int height) {
				paintByState(g, (Component)object, width, height);
			}
		};

		defaults.put("CheckBoxMenuItem[MouseOver].checkIconPainter", focusedPainter);
		defaults.put("CheckBoxMenuItem[Disabled].checkIconPainter", disabledPainter);
		defaults.put("CheckBoxMenuItem[Enabled].checkIconPainter", checkPainter);
		defaults.put("CheckBoxMenuItem[MouseOver+Selected].checkIconPainter", focusedSelectedPainter);
		defaults.put("CheckBoxMenuItem[Disabled+Selected].checkIconPainter", disabledSelectedPainter);
		defaults.put("CheckBoxMenuItem[Enabled+Selected].checkIconPainter", activePainter);

		defaults.put("CheckBoxMenuItem[Enabled].textForeground", null);
		defaults.put("CheckBoxMenuItem[Disabled].textForeground", disabledTextColor);
		// Hovered check-box items switch to white text whether or not they are selected.
		defaults.put("CheckBoxMenuItem[MouseOver+Selected].textForeground", Color.WHITE);
		defaults.put("CheckBoxMenuItem[MouseOver].textForeground", Color.WHITE);

		defaults.put("CheckBoxMenuItem[MouseOver].backgroundPainter", tintPainter);
		defaults.put("CheckBoxMenuItem[MouseOver+Selected].backgroundPainter", tintPainter);

		defaults.put("CheckBoxMenuItem.contentMargins", menuMargins);
		// This is wider than the radio-button item gap of 15. Items of both kinds in the same menu
		// will line up their text differently.
		defaults.put("CheckBoxMenuItem.textIconGap", 20);
	}

	private static void installPopupSeparatorDefaults() {
		// This local copy of the static painter holds the same reference; the enabled and disabled
		// separator states share one painter.
		Painter componentPainter = BookmapUiDefaults.componentPainter;
		// Zero content margins leave the separator no padding beyond what its painter draws.
		defaults.put("PopupMenuSeparator.contentMargins", zeroMargins);
		defaults.put("PopupMenuSeparator[Enabled].backgroundPainter", componentPainter);
		defaults.put("PopupMenuSeparator[Disabled].backgroundPainter", componentPainter);

		// As with the tooltip, this is a class name resolved at UI creation. A rename must be made
		// here too.
		defaults.put("PopupMenuSeparatorUI", NewBookmapPopupMenuSeparatorUi.class.getName());
	}

	/**
	 * Puts are applied in this order, so if two steps write the same key, the later one wins. The
	 * radio, check-box and separator entries come after the general menu painters.
	 */
	private static void installMenuDefaults() {
		installMenuPainters();
		installMenuBarPainters();
		installMenuItemPainters();
		installPopupMenuPainters();
		installRadioButtonMenuItemDefaults();
		installCheckBoxMenuItemDefaults();
		installPopupSeparatorDefaults();
	}

}
