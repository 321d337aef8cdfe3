/*
 * Hosts the chart's columns in a Swing table whose model has no rows, so only the header and the
 * column widths matter. Each column is a SettingsColumn made by the inner factory. The factory's
 * setters write to the column's ColumnSettings and then fire a property change on this table.
 * Per-column state and note managers sit in two ManagedItemLists indexed like the column model,
 * and the custom column model drops the matching entries when a column is removed. Adding a
 * column, removing a known column and resetting notes all rebuild the custom notes from the note
 * list and save the chart settings.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

import velox.api.layer1.data.SystemTextMessageType;
import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.config.beans.ColumnSettings;
import velox.config.beans.TimeAndSalePanelSettings;
import velox.gui.laf.newbookmap.enums.Placement;
import velox.opengl.painter.data.Alignment;
import velox.opengl.painter.data.Note;

class ColumnTable extends JTable {
	
	/**
	 * Builds columns whose setters report each change. Every override reads the old value from the
	 * settings before delegating, so the event carries both the value before and the value after.
	 * A type change also resizes and repaints the header, because getHeaderValue is derived from
	 * the type.
	 */
	class ColumnFactory {

		public SettingsColumn createColumn(ColumnSettings settings) {
			return new SettingsColumn(settings, ColumnTable.this.columnModel, ColumnTable.this.tableHeader) {

				@Override
				public void setType(ColumnType type) {
					// Settings store the type as an enum name, so valueOf throws
					// IllegalArgumentException if the stored text matches no constant.
					ColumnType oldType = ColumnType.valueOf(getSettings().getType());
					super.setType(type);

					this.getHeader().resizeAndRepaint();

					ColumnTable.this.firePropertyChange("COLUMN_TYPE", oldType, type);
				}

				@Override
				public void setShowBid(boolean showBid) {
					boolean oldShowBid = getSettings().isShowBid();
					super.setShowBid(showBid);

					ColumnTable.this.firePropertyChange("COLUMN_SHOW_BID", oldShowBid, showBid);
				}

				@Override
				public void setShowAsk(boolean showAsk) {
					boolean oldShowAsk = getSettings().isShowAsk();
					super.setShowAsk(showAsk);

					ColumnTable.this.firePropertyChange("COLUMN_SHOW_ASK", oldShowAsk, showAsk);
				}

				@Override
				public void setShowVwap(boolean showVwap) {
					boolean oldShowVwap = getSettings().isShowVwap();
					super.setShowVwap(showVwap);

					ColumnTable.this.firePropertyChange("COLUMN_SHOW_VWAP", oldShowVwap, showVwap);
				}

				@Override
				public void setAggregate(boolean aggregate) {
					boolean oldAggregate = this.getSettings().isAggregate();
					super.setAggregate(aggregate);

					ColumnTable.this.firePropertyChange("COLUMN_AGGREGATE", oldAggregate, aggregate);
				}

				@Override
				public void setData(Column.DisplayMode data) {
					Column.DisplayMode oldData = Column.DisplayMode.valueOf(getSettings().getData());
					super.setData(data);

					ColumnTable.this.firePropertyChange("COLUMN_PAINT_DATA", oldData, data);
				}

				@Override
				public void setSplit(boolean split) {
					boolean oldSplit = this.getSettings().isSplit();
					super.setSplit(split);

					ColumnTable.this.firePropertyChange("COLUMN_SPLIT", oldSplit, split);
				}

				@Override
				public void setInverse(boolean inverse) {
					boolean oldInverse = this.getSettings().isInverse();
					super.setInverse(inverse);

					ColumnTable.this.firePropertyChange("COLUMN_INVERSE", oldInverse, inverse);
				}

				@Override
				public void setAlignment(Alignment alignment) {
					Alignment oldAlignment = Alignment.valueOf(getSettings().getAlignment());
					super.setAlignment(alignment);

					ColumnTable.this.firePropertyChange("COLUMN_ALIGN", oldAlignment, alignment);
				}

				@Override
				public void setDepthLimit(int depthLimit) {

					int oldSdepthLimi = this.getSettings().getDepthLimit();
					super.setDepthLimit(depthLimit);

					ColumnTable.this.firePropertyChange("COLUMN_DEPTH_LIMIT", oldSdepthLimi, depthLimit);
				}
			};
		}
	}

	/**
	 * Used only to find the time-and-sales panel of a column when a TNS column is added with
	 * add2settings.
	 */
	private final BookmapGlPanel timeAndSalesLookup;
	/**
	 * One entry per column index; removeStateAt drops the entry at the removed column's position.
	 */
	private final ManagedItemList columnStates;
	/**
	 * One NoteManager per column index; setNotes, getNotes and resetNotes only change or return
	 * notes of CN columns.
	 */
	private final ManagedItemList noteColumns;
	private final ChartSettings chartSettings;
	private final BookMapChart chartHost;
	private final ColumnFactory columnFactory = new ColumnFactory();

	public ColumnTable(BookmapGlPanel timeAndSalesLookup, BookMapChart chartHost, List<ColumnSettings> settings, 
			ManagedItemList noteColumns, ManagedItemList columnStates, ChartSettings chartSettings) {
		super(new ColumnTableModel(settings));
		// Removal looks up the column's position by identity before calling super, because once
		// super has run the column is gone and its index can no longer be found. That index then
		// removes the matching state and note entries.
		this.setColumnModel(new DefaultTableColumnModel() {
			@Override
			public void removeColumn(TableColumn column) {
				int idx = -1;
				for (int i = 0; i < getColumnCount(); i++) {
					if (getColumn(i) == column) {
						idx = i;
						break;
					}
				}

				super.removeColumn(column);

				// A column that is not in the model leaves idx at -1, so nothing is dropped or
				// saved, but the painters are still synced.
				if (idx >= 0) {
					removeStateAt(idx);

					ColumnTable.this.chartSettings.getCustomNotes().update(ColumnTable.this.noteColumns);
					SettingsManager.getInstance().saveChartSettings(ColumnTable.this.chartSettings);
				}

				ColumnTable.this.chartHost.syncColumnPainters();
			}

			private void removeStateAt(int idx) {
				ColumnTable.this.columnStates.removeAt(idx);
				ColumnTable.this.noteColumns.removeAt(idx);
			}
		});

		this.timeAndSalesLookup = timeAndSalesLookup;
		this.chartHost = chartHost;
		this.columnStates = columnStates;
		this.noteColumns = noteColumns;
		this.chartSettings = chartSettings;

		// While the user drags a column, Swing resizes the columns to its right, and each of those
		// setWidth calls goes through SettingsColumn.canResize.
		this.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

		// Stored settings are appended with index -1, so no move happens, and with add2settings
		// false, so the stored object itself backs the column; each call also saves the chart
		// settings.
		for (ColumnSettings item : settings) {
			SettingsColumn addColumnAt = addColumnAt(item, -1, false);

			if (item.getType().equals(ColumnType.HEATMAP.name()) && CalloutManager.isEnabled()) {
				CalloutManager.addColumnListener(this, addColumnAt);
				CalloutManager.showColumnCallout(4, this, addColumnAt);
				CalloutManager.showColumnCallout(12, this, addColumnAt);
				CalloutManager.showColumnCallout(15, this, addColumnAt);
				CalloutManager.showTableCallout(5, this, addColumnAt);
				CalloutManager.showTableCallout(6, this, addColumnAt);
			}
		}
		BuildFlags.placementBinder.accept((JComponent) getTableHeader().getDefaultRenderer(), Placement.GL_TABLE);

		// Keeps the header's preferred width but fixes its height at 22 pixels.
		Dimension ps = this.getTableHeader().getPreferredSize();
		this.getTableHeader().setPreferredSize(new Dimension(ps.width, 22));
	}

	void repaintHeader() {
		this.tableHeader.repaint();
	}

	/**
	 * Sets width bounds by type with suppressSettings on. TableColumn.setMinWidth and setMaxWidth
	 * can change the current width to fit the new bounds, and that change must not overwrite the
	 * width stored in the settings. HEATMAP keeps the bounds it already has.
	 */
	public void configureColumn(SettingsColumn column, ColumnSettings settings) {
		column.setSuppressSettings(true);
		
		switch (ColumnType.valueOf(settings.getType())) {
		case HEATMAP:
			break;
		case TCP:
			column.setMinWidth(35);
			column.setMaxWidth(250);
			break;
		case TNS:
			column.setMinWidth(TimeAndSalesPanel.getSmallRowLimit());
			column.setMaxWidth(TimeAndSalesPanel.getLargeRowLimit());
			break;
		case DOM_LAST_TRADE:
		case DOM_MARKET_DEPTH:
		case DOM_ORDERS:
		case DOM_PRICE_AXIS:
			column.setMinWidth(DomColumn.getMinWidth(settings));
			column.setMaxWidth(10000);
			break;
		default:
			column.setMinWidth(50);
			column.setMaxWidth(10000);
		}
		column.setSuppressSettings(false);
	}

	/**
	 * Appends the column and then moves it into place, and index -1 leaves it last. TCP and TNS
	 * columns go to index itself, clamped to the old column count. Other types go to index + 1,
	 * with index clamped to count - 1, so index names the column they follow. Example with 3
	 * columns: another type at index 0 ends at position 1; at index 9, index becomes 2 and the
	 * move from 3 to 3 leaves it last; a TNS column at index 0 ends first.
	 */
	SettingsColumn addColumnAt(ColumnSettings settings, int index, boolean add2settings) {
		
		if (ColumnType.valueOf(settings.getType()) == ColumnType.TCP || ColumnType.valueOf(settings.getType()) == ColumnType.TNS) {
			index = Math.min(this.getColumnCount(), index);
		} else {
			index = Math.min(this.getColumnCount() - 1, index);
		}
		
		final ColumnSettings columnSettings;
		// clone the settings for the new column
		columnSettings = add2settings ? new ColumnSettings(settings) : settings;
		
		if(ColumnType.valueOf(settings.getType()) == ColumnType.TCP) {
			columnSettings.setColumnIconsHelper(chartSettings.getTradeControlPanelSettings());
		}
		
		SettingsColumn column = columnFactory.createColumn(columnSettings);
		this.addColumn(column);
		
		// The provider is asked to create a handler for the chart's symbol only when the matching
		// list has fewer entries than columns after the add.
		if (this.columnStates.size() < this.getColumnCount()) {
			((ChartManagerBase) this.chartHost.getProvider()).createJsNotesHandler(this.chartHost.getSymbol());
		}
		if (this.noteColumns.size() < this.getColumnCount()) {
			((ChartManagerBase) this.chartHost.getProvider()).createCloudNotesHandler(this.chartHost.getSymbol());
		}
		// Bounds are set before the preferred widths below, so TableColumn clamps those widths to
		// the bounds.
		configureColumn(column, settings);

		switch (ColumnType.valueOf(settings.getType())) {
		case HEATMAP:
			break;
		case TCP:
			column.setPreferredWidth(chartSettings.getTradeControlPanelSettings().getTradeControlPanelWidth());
			break;
		case TNS:
			// Reads the column at index before the move and, if a panel exists for it, adds a copy
			// of that panel's settings to the chart's time-and-sales list.
			if (add2settings) {
				SettingsColumn settingsColumn = (SettingsColumn) this.getColumnModel().getColumn(index);
				TimeAndSalesPanel tnsPanel = this.timeAndSalesLookup.getTimeAndSalePanel(settingsColumn);
				if (tnsPanel != null) {
					TimeAndSalePanelSettings settings4TnsPanel = new TimeAndSalePanelSettings(tnsPanel.getSettings());
					chartSettings.getTimeAndSaleSettingsList().add(settings4TnsPanel);
				}
			}
			// Stored width clamped to the panel's row limits; with limits of 100 and 400, a stored
			// 500 gives 400.
			column.setPreferredWidth(Utils.clamp(settings.getWidth(), TimeAndSalesPanel.getSmallRowLimit(), 
					TimeAndSalesPanel.getLargeRowLimit()));
			break;
		default:
			column.setPreferredWidth(settings.getWidth());
			break;
		}

		if (index >= 0) {
			if (ColumnType.valueOf(settings.getType()) == ColumnType.TCP || ColumnType.valueOf(settings.getType()) == ColumnType.TNS) {
				this.moveColumn(this.getColumnCount() - 1, index);
			} else {
				this.moveColumn(this.getColumnCount() - 1, index + 1);
			}
		}

		// Runs after every add, including each one made by the constructor.
		this.chartSettings.getCustomNotes().update(this.noteColumns);
		SettingsManager.getInstance().saveChartSettings(this.chartSettings);
		return column;
	}

	/**
	 * Only a CN column is changed; any other type logs to stderr and returns. With reset, the
	 * manager is cleared before the accepted notes are put. A note whose soundKey is not among the
	 * known sound names is left out and reported in a system text message, one per rejected note,
	 * for the chart's provider type. Unlike resetNotes, this method does not save the chart
	 * settings.
	 */
	void setNotes(List<Note> notes, boolean reset, int columnNum) {
		SettingsColumn column = (SettingsColumn) this.getColumnModel().getColumn(columnNum);

		if (ColumnType.valueOf(column.getSettings().getType()) != ColumnType.CN) {
			System.err.println("Wrong column type: " + column.getSettings().getType());
			return;
		}
		
		NoteManager noteManager = this.noteColumns.get(columnNum);
		
		if (reset) {
			noteManager.clearAll();
		}
		
		List<Note> acceptedNotes = new ArrayList<>();
		Collection<String> soundNames = SoundNotifier.getInstance().getSoundNames();
		LiveChart os = (LiveChart) this.chartHost.getProvider();
		notes.forEach(n -> {
			if(soundNames.contains(n.soundKey)) {
				acceptedNotes.add(n);
			} else {
				os.sendSystemText("Default notification applied instead of : \"" + n.soundKey + "\", " + "it can't be found", SystemTextMessageType.UNCLASSIFIED, os.getProviderType(this.chartHost.getSymbol()));
			}
		});
		
		noteManager.putNotes(acceptedNotes);
	}

	/**
	 * Returns the manager's copyAllNotes result for a CN column and an immutable empty list for
	 * any other type.
	 */
	List<Note> getNotes(int idx) {
		SettingsColumn column = (SettingsColumn) this.getColumnModel().getColumn(idx);

		if (ColumnType.valueOf(column.getSettings().getType()) != ColumnType.CN) {
			System.err.println("Wrong column type: " + column.getSettings().getType());
			return Collections.emptyList();
		}

		return this.noteColumns.get(idx).copyAllNotes();
	}

	/**
	 * Clears notes only for a CN column, but rebuilds the custom notes and saves the settings for
	 * any type.
	 */
	void resetNotes(int idx) {
		SettingsColumn column = (SettingsColumn) this.getColumnModel().getColumn(idx);

		if (ColumnType.valueOf(column.getSettings().getType()) == ColumnType.CN) {
			this.noteColumns.get(idx).clearAll();
		}
		
		this.chartSettings.getCustomNotes().update(this.noteColumns);
		SettingsManager.getInstance().saveChartSettings(this.chartSettings);
	}

	/**
	 * No type check: reads the note count at idx for any column.
	 */
	int getNoteCountAt(int idx) {
		return this.noteColumns.get(idx).getNoteCount();
	}
}
