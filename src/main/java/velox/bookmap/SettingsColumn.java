/*
 * Swing table column backed by a ColumnSettings bean. Most setters only write through to the bean,
 * the header is drawn from its title and header icons, and width changes are stored in it. The
 * custom header renderer lays out the title with a row of status icons and rebuilds the header
 * tooltip on each paint. Width changes made while the user drags this column go through canResize,
 * which moves the change onto the next column or the heatmap column. The heatmap column is found
 * by scanning the shared column model and is then cached.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import velox.config.beans.ColumnSettings;
import velox.gui.laf.newbookmap.uicomponents.MouseInputDeltaCalculator;
import velox.opengl.painter.data.Alignment;

public class SettingsColumn extends TableColumn {

	/**
	 * Status icons for a column header. Each image constant loads its icon on the first getLabel
	 * call and keeps that one JLabel, so every header showing it reuses the same label. A load
	 * failure becomes a RuntimeException. POC is a text label in a 7-point font, and the renderer
	 * sets its colour from the column's settings on each paint.
	 */
	public enum HeaderIcon {
		
		NO_SPACE_FOR_ICONS {
			
			private JLabel label;
			private BufferedImage image;

			@Override
			public JLabel getLabel() {
				if(label == null) {
					try {
						image = IconLoader.load("resources/icons/columns/NO_SPACE_FOR_ICONS.png", BuildFlags.iconColor);
						label = new JLabel(new ImageIcon(image));
					} catch (IOException e) {
						throw new RuntimeException("should not happen", e);
					}
				}
				return label;
			}

			@Override
			public String getTooltip() {
				return this.name();
			}
		},
		
		DEPTH_LIMIT {
			
			private JLabel label;
			private BufferedImage image;

			@Override
			public JLabel getLabel() {
				if (label == null) {
					try {
						image = IconLoader.load("resources/icons/columns/DEPTH_LIMIT.png", BuildFlags.iconColor);
						label = new JLabel(new ImageIcon(image));
					} catch (IOException e) {
						throw new RuntimeException("should not happen", e);
					}
				}
				return label;
			}

			@Override
			public String getTooltip() {
				return "Depth limit is set";
			}
		},
		
		RESET_ON_DOUBLE_CLICK {
			
			private JLabel label;
			private BufferedImage image;

			@Override
			public JLabel getLabel() {
				if (label == null) {
					try {
						image = IconLoader.load("resources/icons/columns/RESET_ON_DOUBLE_CLICK.png", BuildFlags.iconColor);
						label = new JLabel(new ImageIcon(image));
					} catch (IOException e) {
						throw new RuntimeException("should not happen", e);
					}
				}
				return label;
			}

			@Override
			public String getTooltip() {
				return "Reset on double click is on";
			}
		},
		
		HIDDEN_PANELS {
			
			private JLabel label;
			private BufferedImage image;

			@Override
			public JLabel getLabel() {
				if (label == null) {
					try {
						image = IconLoader.load("resources/icons/columns/HIDDEN_PANELS.png", BuildFlags.iconColor);
						label = new JLabel(new ImageIcon(image));
					} catch (IOException e) {
						throw new RuntimeException("should not happen", e);
					}
				}
				return label;
			}

			@Override
			public String getTooltip() {
				return "Some panels are hidden";
			}
		},
		
		SCHEDULE_RESET {
			
			private JLabel label;
			private BufferedImage image;

			@Override
			public JLabel getLabel() {
				if (label == null) {
					try {
						image = IconLoader.load("resources/icons/columns/SCHEDULE_RESET.png", BuildFlags.iconColor);
						label = new JLabel(new ImageIcon(image));
					} catch (IOException e) {
						throw new RuntimeException("should not happen", e);
					}
				}
				return label;
			}

			@Override
			public String getTooltip() {
				return "Scheduled or conditional reset is on";
			}
		},
		
		POC {
			
			private JLabel label;

			@Override
			public JLabel getLabel() {
				if(label == null) {
					label = new JLabel("POC");
					label.setFont(label.getFont().deriveFont(7.0f));
				} 
				return label;
			}

			@Override
			public String getTooltip() {
				return this.toString();
			}
		};
		
		public abstract JLabel getLabel();
		
		public abstract String getTooltip();
	}
	
	/**
	 * Painter data attached through setPaintData; this class only stores and returns it.
	 */
	private Column paintData;
	private ColumnSettings settings;
	/**
	 * Null until findHeatmapColumn runs, which happens on the first resizeHeatmap if not before;
	 * compared by identity in the renderer and in canResize.
	 */
	private SettingsColumn heatmapColumn;
	private TableColumnModel columnModel;
	private JTableHeader header;
	/**
	 * When true, setWidth still resizes but does not write the width into the settings;
	 * configureColumn turns it on around its bounds changes.
	 */
	private boolean suppressSettings;
	/**
	 * Listens to mouse events on the header; canResize asks it for the movement delta when a
	 * column right of the heatmap is dragged.
	 */
	private MouseInputDeltaCalculator resizeTracker;
	
	public SettingsColumn(ColumnSettings settings, TableColumnModel model, JTableHeader tableHeader) {
		// The model index is the type's ordinal, so columns of the same type share it;
		// getIdentifier returns the object's hash code instead.
		super(ColumnType.valueOf(settings.getType()).ordinal());

		this.columnModel = model;
		this.header = tableHeader;
		this.settings = settings;

		tableHeader.setToolTipText(ColumnType.valueOf(this.settings.getType()).getDisplayName());
		
		TableCellRenderer renderer = tableHeader.getDefaultRenderer();
		if (renderer instanceof JLabel) {
			((JLabel) renderer).setHorizontalAlignment(SwingConstants.CENTER);
		}

		// Each column adds its own tracker to the header, so the header gathers one listener pair
		// per column created.
		this.resizeTracker = new MouseInputDeltaCalculator();
		tableHeader.addMouseListener(resizeTracker);
		tableHeader.addMouseMotionListener(resizeTracker);
		
		// Paints the settings title through the header's default renderer, then puts it into a
		// GridBag panel with one label per header icon. The title spans all icon cells of row 0,
		// and the icons share that row, positioned by their left and right insets.
		setHeaderRenderer(new TableCellRenderer() {

			private TableCellRenderer renderer = tableHeader.getDefaultRenderer();
			// Assumed width of one icon in pixels, used in all spacing arithmetic.
			private int iconWidth = 15;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

				Set<HeaderIcon> headerIcons = SettingsColumn.this.settings.getHeaderIcons();
				SettingsColumn.this.setHeaderTooltip(headerIcons);
				
				// The header shows the settings title, not value, so getHeaderValue is not what
				// gets painted here.
				JLabel monitor = (JLabel) this.renderer.getTableCellRendererComponent(table, SettingsColumn.this.settings.getTitle(), isSelected, hasFocus, row, column);

				JPanel panel = new JPanel();
				panel.setLayout(new GridBagLayout());
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.gridx = 0;
				constraints.gridy = 0;
				constraints.fill = GridBagConstraints.BOTH;
				constraints.anchor = GridBagConstraints.CENTER;
				constraints.weightx = 1.0;
				constraints.weighty = 1.0;
				constraints.gridwidth = headerIcons.size();
				
				panel.add(monitor, constraints, 0);
				
				constraints.fill = GridBagConstraints.VERTICAL;
				constraints.anchor = GridBagConstraints.CENTER;
				constraints.gridwidth = 1;
				// Heatmap headers treat the text as zero wide, so their icons centre in the
				// column; other columns place icons after the centred title. Example: width 200,
				// text 60, two icons gives spaceOnSides 140, halfASpace 70, mark 130 and
				// halfBSpace 200-70-60-30 = 40.
				int textWidth = SettingsColumn.this == SettingsColumn.this.heatmapColumn ? 0 : monitor.getPreferredSize().width;
				int columnWidth = SettingsColumn.this.getWidth();
				int spaceOnSides = columnWidth - textWidth;
				int halfASpace = spaceOnSides / 2;
				int mark = halfASpace + textWidth;
				int halfBSpace = columnWidth - halfASpace - textWidth - (headerIcons.size() * iconWidth);
				// Icons fit only if the free width exceeds their total width plus 10 pixels; width
				// 80, text 60 and one icon gives 20 < 25, so there is no room.
				boolean noSpaceForIcons = !headerIcons.isEmpty() && spaceOnSides < headerIcons.size() * iconWidth + 10;
				boolean onlyOneIcon = headerIcons.size() == 1;
				
				int firstINS = 0;
				int lastINS = 0;
				// A single icon without room is still shown, pulled 5 pixels left of the text's
				// end. With several icons and no room, only the NO_SPACE_FOR_ICONS marker is
				// shown. A negative right inset is clamped to 0.
				if (noSpaceForIcons && onlyOneIcon) {
					lastINS = halfBSpace < 0 ? 0 : halfBSpace;
					constraints.insets = new Insets(0, mark - 5, 0, lastINS);
					
					HeaderIcon icon = headerIcons.iterator().next();
					JLabel label = icon.getLabel();
					if(icon == HeaderIcon.POC) {
						label.setForeground(SettingsColumn.this.settings.getPocColor());
					}
					
					panel.add(label, constraints, constraints.gridx);
				} else if (noSpaceForIcons) {
					lastINS = halfBSpace < 0 ? 0 : halfBSpace;
					constraints.insets = new Insets(0, mark - 5, 0, lastINS);
					panel.add(HeaderIcon.NO_SPACE_FOR_ICONS.getLabel(), constraints, constraints.gridx);
				} else if (onlyOneIcon) {
					lastINS = halfBSpace < 0 ? 0 : halfBSpace;
					constraints.insets = new Insets(0, mark, 0, lastINS);
					
					HeaderIcon icon = headerIcons.iterator().next();
					JLabel label = icon.getLabel();
					if(icon == HeaderIcon.POC) {
						label.setForeground(SettingsColumn.this.settings.getPocColor());
					}
					
					panel.add(label, constraints, constraints.gridx);
				} else {
					// Several icons with room: the first gets mark on the left, the last gets
					// halfBSpace on the right, and the icon just after the first half gets
					// middleINS, while all other insets are 0. In the 200-wide example the parts
					// are 130, 15, 0, 15 and 40, which sum to 200.
					int middleINS = 0;
					// A negative halfBSpace means the icons reach past the right edge; the slots
					// are then recomputed to split the icons around the column's middle.
					if (halfBSpace < 0) {
						//To balance icons position around columns split
						int[] iconSpacings = this.computeIconSlots(textWidth, columnWidth, headerIcons.size());
						mark = iconSpacings[0];
						middleINS = iconSpacings[1];
						halfBSpace = iconSpacings[2];
					}
					firstINS = mark;
					for (SettingsColumn.HeaderIcon icon : headerIcons) {
						// right inset only for the last icon
						if (constraints.gridx == headerIcons.size() - 1) {
							lastINS = halfBSpace;
						}
						constraints.insets = new Insets(0, firstINS, 0, lastINS);
						
						JLabel label = icon.getLabel();
						if(icon == HeaderIcon.POC) {
							label.setForeground(SettingsColumn.this.settings.getPocColor());
						}
						
						panel.add(label, constraints, constraints.gridx);
						// gap in the middle of the icon row
						if (constraints.gridx == (headerIcons.size() / 2) - 1) {
							firstINS = middleINS;
						} else {
							firstINS = 0;	
						}
						constraints.gridx++;
					}
				}
				return panel;
			}

			// Returns the left, middle and right insets. Each side gets half of the width left
			// after the text, less that side's icons, floored at 0, and the middle gap is the text
			// width plus 10. Example: heatmap width 100, text 0, four icons gives halfGap 50, left
			// 50-30 = 20, middle 10, right 20.
			private int[] computeIconSlots(int firstINS, int width, int iconCount) {
				int[] positions = new int[3];

				int leftIconCount = iconCount/2;
				int rightIconCount = iconCount - leftIconCount;

				int halfGap = (width - firstINS)/2;

				// set first constant INSET
				positions[0] = (halfGap - (leftIconCount*iconWidth) > 0) ? (halfGap - (leftIconCount*iconWidth)) : 0;
				// set middle INSET
				positions[1] = firstINS + 10;
				// set last INSET
				positions[2] = (halfGap - (rightIconCount*iconWidth) > 0) ? (halfGap - (rightIconCount*iconWidth)) : 0;

				return positions;
			}
		});
	}

	public Column getPaintData() {
		return this.paintData;
	}

	public ColumnSettings getSettings() {
		return this.settings;
	}
	
	public void setType(ColumnType type) {
		this.settings.setType(type.name());
	}

	@Override
	public Object getHeaderValue() {
		return ColumnType.valueOf(this.settings.getType()).getDisplayName();
	}

	@Override
	public Object getIdentifier() {
		return this.hashCode();
	}

	public void setShowBid(boolean showBid) {
		this.settings.setShowBid(showBid);
	}

	public void setPaintData(Column c) {
		this.paintData = c;
	}

	public void setShowAsk(boolean showAsk) {
		this.settings.setShowAsk(showAsk);
	}

	public void setShowVwap(boolean showVwap) {
		this.settings.setShowVwap(showVwap);
	}

	public void setShowPoc(boolean showPoc) {
		this.settings.setShowPoc(showPoc);
	}

	public void setAggregate(boolean aggregate) {
		this.settings.setAggregate(aggregate);
	}

	public void setExtended(boolean extended) {
		this.settings.setExtended(extended);
	}

	public void setData(Column.DisplayMode data) {
		this.settings.setData(data.name());
	}

	public void setSplit(boolean split) {
		this.settings.setSplit(split);
	}

	public void setInverse(boolean inverse) {
		this.settings.setInverse(inverse);
	}

	public void setAlignment(Alignment alignment) {
		this.settings.setAlignment(alignment.name());
	}

	public void setDepthLimit(int depthLimit) {
		this.header.repaint();
		this.settings.setDepthLimit(depthLimit);
	}

	/**
	 * Every width change, including Swing's own auto-resize, passes through canResize; a refused
	 * change leaves both the width and the settings untouched.
	 */
	@Override
	public void setWidth(int newWidth) {
		int oldWidth = this.getWidth();
		boolean resizable = this.canResize(oldWidth, newWidth);
		
		if(resizable) {
			super.setWidth(newWidth);
			
			if(!this.suppressSettings) {
				this.settings.setWidth(newWidth);
			}
		}
	}

	/**
	 * Builds an HTML tooltip with the type's display name and one line per icon. The header is
	 * shared by all columns, so each render replaces the text of the column rendered before.
	 */
	private void setHeaderTooltip(Set<HeaderIcon> headerIcons) {
		String toolTipText = "<html>" + ColumnType.valueOf(this.settings.getType()).getDisplayName();
		
		for(HeaderIcon icon : headerIcons) {
			toolTipText += "<br>" + icon.getTooltip();
		}
		
		toolTipText += "</html>";
		this.header.setToolTipText(toolTipText);
	}

	/**
	 * Decides whether the new width may be applied. While the user drags this
	 * column, neighbouring or heatmap columns are resized to compensate; for
	 * columns right of the heatmap the mouse x-coordinate flow gives the shift.
	 * 
	 * @return true if the new width should be applied
	 */
	private boolean canResize(int oldWidth, int newWidth) {

		// dx is the change Swing asks for; going from 120 to 110 gives -10.
		int dx = newWidth - oldWidth;  
		 
		boolean pull_right = isRightOfHeatmap(SettingsColumn.this);
		// Only a drag of this very column is redistributed; any other width change is applied as
		// given.
		if(this.header.getResizingColumn() != this) {
			return true;
		}
		// Dragging the heatmap: the next column takes the opposite change, so with dx +10 the next
		// column loses 10. If there is no next column, or the change would leave its bounds, the
		// change is refused.
		if (this == this.heatmapColumn) {
			
			SettingsColumn nextColumn = this.nextColumn(this);
			if (nextColumn != null && canResizeBy(nextColumn, -dx)) {
				widenColumn(-dx, nextColumn);

				//Resize width of current column
				return true;
			}
			
		} else if(!this.isLastColumn(this)) {
			
			// Columns right of the heatmap ignore dx and use the tracked mouse delta. The next
			// column changes by -delta and the heatmap by +delta, while this column's own width
			// change is refused.
			if (pull_right) {
				int delta = this.resizeTracker.computeDelta();
				SettingsColumn nextColumn = this.nextColumn(this);
				if (canResizeBy(nextColumn, -delta)) {
					
					widenColumn(-delta, nextColumn);
					resizeHeatmap(delta);
				}
			} else if (canResizeBy(this, dx)) {
				
				// Left of the heatmap: this column takes dx and the heatmap takes -dx, so their
				// combined width stays the same.
				resizeHeatmap(-dx);
				
				//Resize width of current colum
				return true;
			}
		}
		
		// Reached for the last column, for a heatmap or left-side change that would break bounds,
		// and after the right-of-heatmap shift.
		return false;
	}

	private boolean isLastColumn(SettingsColumn column) {
		return this.nextColumn(column) == null;
	}

	/**
	 * Bounds are exclusive: width 60, min 50 and delta -10 give 50, which is refused.
	 */
	private boolean canResizeBy(SettingsColumn column, int delta) {
		int value = column.getWidth() + delta;
		return column.getMinWidth() < value && value < column.getMaxWidth();
	}

	private void widenColumn(int dx, SettingsColumn nextColumn) {
		nextColumn.applyWidth(nextColumn.getWidth() + dx);
	}

	private void resizeHeatmap(int dx) {
		if (this.heatmapColumn == null) {
			this.findHeatmapColumn();
		}

		this.heatmapColumn.applyWidth(this.heatmapColumn.getWidth() + dx);
	}

	/**
	 * Sets the width directly, skipping canResize and suppressSettings, and always stores it; the
	 * compensating columns use this, so their changes do not start another redistribution.
	 */
	private void applyWidth(int newWidth) {
		super.setWidth(newWidth);
		this.settings.setWidth(newWidth);
	}

	/**
	 * Caches the first HEATMAP column in the model; if there is none, the field stays null.
	 */
	public void findHeatmapColumn() {
		for (int i = 0; i < this.columnModel.getColumnCount(); i++) {
			SettingsColumn column = (SettingsColumn) this.columnModel.getColumn(i);

			if (ColumnType.valueOf(column.getSettings().getType()).equals(ColumnType.HEATMAP)) {
				this.heatmapColumn = column;
				break;
			}
		}
	}

	/**
	 * Returns null for the last column, because columnAt returns null for an index past the end.
	 */
	private SettingsColumn nextColumn(SettingsColumn column) {
		return this.columnAt(this.indexOf(column) + 1);
	}

	private SettingsColumn columnAt(int index) {
		for (int i = 0; i < this.columnModel.getColumnCount(); i++) {
			if (index == i) {
				return (SettingsColumn) this.columnModel.getColumn(i);
			}
		}

		return null;
	}

	private boolean isRightOfHeatmap(SettingsColumn column) {
		return this.indexOf(column) > this.indexOf(this.heatmapColumn);
	}

	/**
	 * Compares by identity and returns -1 when the column is not in the model.
	 */
	private int indexOf(TableColumn column) {
		for (int i = 0; i < this.columnModel.getColumnCount(); i++) {
			if (this.columnModel.getColumn(i) == column) return i;
		}

		return -1;
	}
	
	@Override
	public void setPreferredWidth(int preferredWidth) {
		super.setPreferredWidth(preferredWidth);
	}

	public void setSuppressSettings(boolean suppressSettingsModification) {
		this.suppressSettings = suppressSettingsModification;
	}
	
	public void setPocColor(Color color) {
		this.settings.setPocColor(color);
	}
	
	public Color getPocColor() {
		return this.settings.getPocColor();
	}

	public JTableHeader getHeader() {
		return this.header;
	}

	public Color getBackgroundColor() {
		return this.settings.getBackgroundColor();
	}

	public void setBackgroundColor(Color color) {
		this.settings.setBackgroundColor(color);
	}

	public Color getDefaultColor() {
		return ColorManager.getInstance().getColor("bookmap.TABLE_COLUMNS_COLOR");
	}

	public ColumnType getColumnType() {
		return this.settings.getTypeAsType();
	}
}
