/*
 * Turns mouse activity over the chart's columns into column actions. A right-button release opens
 * a popup menu whose items change a column's type or accumulation mode, reset accumulation, handle
 * notes and lay out DoM columns. Left clicks, drags and hovers edit, move and preview notes and
 * trigger accumulation resets. The mouse handlers store the column, price level and point under
 * the cursor in shared fields (selectedColumn, activeColumn, mouseColumn, mouseLevel,
 * lastMousePoint), and menu actions read those fields later, so a handler must run before an item
 * is chosen. updateMenuState fits the prebuilt items to a column before each show, setColumnType
 * applies a new type and runs the one-shot callback left by showFor, and note import and export
 * run on a shared executor while the caller waits.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;
import velox.common.Utils;
import velox.config.beans.BookMapGlTableSettings;
import velox.config.beans.ChartSettings;
import velox.config.beans.ColumnSettings;
import velox.opengl.painter.data.Alignment;
import velox.opengl.painter.data.Note;

/**
 * Extends MouseAdapter so it can receive the view's click, drag, release, move and exit events;
 * every menu item is created once as a field and is only shown, hidden or selected on each use.
 */
public class ColumnContextMenu extends MouseAdapter {
	/**
	 * Passed to the cloud notes dialog opened from the Settings item.
	 */
	private final BookmapApi settingsProvider;
	/** parent frame */
	final JFrame frame;
	/** view the context menu is shown over */
	final BookmapGlPanel bookMapView;
	/**
	 * Built once in the constructor; its items are reused for every column and reconfigured by
	 * updateMenuState before each show.
	 */
	private final JPopupMenu popupMenu;
	/** chart settings, saved after changes */
	private ChartSettings chartSettings;
	/**
	 * Chart whose model supplies tick size, reference index and best prices for note placement and
	 * reset zones, and which holds the note managers.
	 */
	private BookMapChart bookMapTable;

    private JMenuItem addEditNoteItem = new JMenuItem("Add/Edit Note ...");
    private JMenuItem importNotesItem = new JMenuItem("Import notes ...");
    private JMenuItem exportNotesItem = new JMenuItem("Export notes ...");
    private JMenuItem clearAllNotesItem = new JMenuItem("Clear all notes"); //only for the active column
	private JMenuItem configureNotesItem = new JMenuItem("Configure notes ...");
    private JMenuItem configureColumnItem = new JMenuItem("Configure column ...");
    private JMenuItem ordersConfigItem = new JMenuItem("Orders-related dialogs configuration");
    private JMenuItem settingsItem = new JMenuItem("Settings ..."); //shown only for cloud notes columns

    private JSeparator separator1 = new JSeparator();

    private JSeparator separator2 = new JSeparator();

    private JSeparator separator3 = new JSeparator();

    private JSeparator separator4 = new JSeparator();

    /**
     * These two items share a ButtonGroup, so selecting one deselects the other; they show whether
     * the column's type is session accumulated.
     */
    private JRadioButtonMenuItem sessionAccumulatedItem = new JRadioButtonMenuItem("Session Accumulated");
    private JRadioButtonMenuItem chartRangeAccumulatedItem = new JRadioButtonMenuItem("Chart Range Accumulated");

    /**
     * Declared as JMenuItem but built as a JMenu, so the four reset items below open as a submenu.
     */
    private JMenuItem resetMenu = new JMenu("Reset...");
    private JMenuItem resetNowItem = new JMenuItem("Reset now");
    private JMenuItem resetConfigItem = new JMenuItem("Reset configuration...");
    private JCheckBoxMenuItem resetOnDoubleClickItem = new JCheckBoxMenuItem("Reset on double click");
    private JMenuItem clearResetsItem = new JMenuItem("Clear resets");

	/**
	 * Column type items share one ButtonGroup in buildMenu, so at most one is selected at a time.
	 */
	private JRadioButtonMenuItem currentOrderBookItem = new JRadioButtonMenuItem("Current Order Book");
	private JRadioButtonMenuItem volumeItem = new JRadioButtonMenuItem("Volume");
	private JRadioButtonMenuItem tradesCounterItem = new JRadioButtonMenuItem("Trades Counter");
	private JRadioButtonMenuItem quotesCounterItem = new JRadioButtonMenuItem("Quotes Counter");
	private JRadioButtonMenuItem quotesDeltaItem = new JRadioButtonMenuItem("Quotes Delta");
	private JRadioButtonMenuItem customNotesItem = new JRadioButtonMenuItem("Custom Notes");
	private JRadioButtonMenuItem expertNotesItem = new JRadioButtonMenuItem("Pat Lindqvist's Notes");
	private JRadioButtonMenuItem cloudNotesItem = new JRadioButtonMenuItem("Cloud Notes");
	private JRadioButtonMenuItem timeAndSalesItem = new JRadioButtonMenuItem("Time and sales");

    /**
     * Unlike its neighbours, this item inserts six new columns instead of changing the current
     * column's type.
     */
    private JMenuItem addDefaultDomColumnsItem = new JMenuItem("Add default DoM columns");
    private JRadioButtonMenuItem marketDepthItem = new JRadioButtonMenuItem("Market depth");
    private JRadioButtonMenuItem ordersItem = new JRadioButtonMenuItem("Orders");
    private JRadioButtonMenuItem lastTradeItem = new JRadioButtonMenuItem("Last trade");
    private JRadioButtonMenuItem priceAxisItem = new JRadioButtonMenuItem("Price axis");

    private JMenuItem insertColumnItem = new JMenuItem("Insert column");
    private JMenuItem hideColumnItem = new JMenuItem("Hide column");
    
    /**
     * Price level index under the mouse, as returned by getPriceAt; used as the default level for
     * the note editor.
     */
    private int mouseLevel;
    /**
     * Compared in mouseMoved with the newly hovered column to decide when hover effects must be
     * cleared.
     */
    private volatile int mouseColumn;//column under the mouse

	/**
	 * Index of the column that menu actions apply to; set by the same mouse events as mouseColumn,
	 * and by showFor from the settings list index.
	 */
	private volatile int activeColumn;

    /**
     * Column the menu currently works on, set from mouse events and by
     * {@link ColumnContextMenu#showFor(ColumnSettings, Component, Runnable)}
     * */
    private SettingsColumn selectedColumn;


	/**
	 * Shown over custom notes (CN) columns while a note is under the mouse; defaultCursor is used
	 * otherwise.
	 */
	private Cursor noteCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

	private Cursor defaultCursor = Cursor.getDefaultCursor();


	/**
	 * Holds the latest tooltip thread; stopTooltip interrupts it before a new one starts.
	 */
	private Thread tooltipThread;
	/**
	 * Mouse point in screen coordinates, read by the tooltip thread to place its window 20 pixels
	 * right of and below the pointer.
	 */
	private Point lastScreenPoint;

	/**
	 * Point in view coordinates of the last click or release; actions chosen later from the menu
	 * use it to find the target column index.
	 */
	private Point lastMousePoint;


	/**
	 * Note picked up on the first drag over a CN column; cleared when the mouse is released.
	 */
	private Note draggedNote;

	/**
	 * Column where the drag began; a drop moves the note only when it is released over this same
	 * column.
	 */
	private SettingsColumn dragColumn;

	/**
	 * Shared executor that runs the note import and export tasks.
	 */
	private final ExecutorService executor;

	/** run once after the column type is changed */
	private Runnable pendingAction;



	/**
	 * Undecorated window showing a note's text. Run on its own thread, it waits 300 ms, shows once
	 * near the pointer and keeps the window until the thread is interrupted, then hides and
	 * disposes it.
	 */
	class NoteTooltip implements Runnable {

		private JLabel label;
		private JWindow window;

		public NoteTooltip(String text, Color background, Color foreground) {
			// The text is HTML-escaped and wrapped in pre, so markup characters in a note show
			// literally and its line breaks are kept.
			label = new JLabel("<html><pre>" + StringEscapeUtils.escapeHtml4(text) + "</pre></html>");
			label.setOpaque(true);
			label.setBackground(background);
			label.setForeground(foreground);
			label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			window = new JWindow();
			window.setAlwaysOnTop(true);
			JPanel pane = (JPanel) window.getContentPane();
			pane.setLayout(new BorderLayout());
			// The border uses the inverted background, e.g. a background of (30, 30, 30) gives a
			// (225, 225, 225) border, so the outline contrasts with the fill.
			pane.setBorder(BorderFactory.createLineBorder(invertColor(background),1, true));
			pane.add(label);
			pane.setBackground(background);
			window.pack();
		}

		@Override
		public void run() {
			// 0 until the window has been shown once, then 1, so showAt is not called again on
			// later loop passes.
			int state = 0;
			try {
                // The delay keeps the tooltip from appearing when the pointer only passes over a
                // note; an interrupt during the wait hides the window and ends the thread without
                // showing it.
                Thread.sleep(300);
            } catch(InterruptedException e) {
                hide();
                return;
            }
			// Thread.interrupted clears the flag as it checks it; the interrupt sent by
			// stopTooltip ends this loop.
			while(!Thread.interrupted()) {
	            if (state == 0) {
	                // Reads lastScreenPoint as mouseMoved last set it when the delay ends.
	                showAt(new Point(lastScreenPoint.x + 20, lastScreenPoint.y + 20));
	                state++;
				}
			}
			// Reached only after an interrupt during the loop.
			window.setVisible(false);
			window.dispose();
		}

		/**
		 * Window changes are queued to the Swing event thread because run executes on the tooltip
		 * thread.
		 */
		private void showAt(final Point point) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					window.setLocation(point);
					window.setVisible(true);
				}
			});
		}

		/**
		 * Used when an interrupt arrives during the initial delay; queued to the event thread like
		 * showAt.
		 */
		private void hide() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					window.setVisible(false);
					window.dispose();
				}
			});
		}

		/**
		 * Each RGB channel becomes 255 minus its value; alpha is not copied, so the result is
		 * opaque.
		 */
		private Color invertColor(Color color) {
			return new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue());
		}

	}

	/**
	 * Every field the buildMenu listeners use is assigned before buildMenu runs last.
	 */
	public ColumnContextMenu(final BookmapApi settingsProvider,
                                  final JFrame frame,
                                  final BookmapGlPanel bookMapView,
                                  ChartSettings chartSettings,
                                  BookMapChart bookMapTable) {
        this.settingsProvider = settingsProvider;
        this.frame = frame;
        this.bookMapView = bookMapView;
	    popupMenu = new JPopupMenu();
		popupMenu.putClientProperty(ButtonStyle.TRANSPARENT_BORDER, ButtonStyle.TRANSPARENT_BORDER);
		this.chartSettings = chartSettings;
		this.bookMapTable = bookMapTable;
		executor = SharedExecutor.getInstance().getExecutor();
    	// Registering the view with the shared ToolTipManager lets Swing show tooltips for it.
    	ToolTipManager.sharedInstance().registerComponent(this.bookMapView);
    	buildMenu();
	}

	/**
	 * Adds every item in display order and attaches its listener. The listeners read
	 * selectedColumn and activeColumn when they fire, not when they are built, so they act on the
	 * column under the last click or release.
	 */
	private void buildMenu() {

        // Links the session and chart-range accumulation items.
        ButtonGroup sessionOrChartAcum = new ButtonGroup();

        popupMenu.add(addEditNoteItem);

		addEditNoteItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// A NaN tick size means the model has no instrument data yet, so a message is
				// shown instead of the editor.
				if (Double.isNaN(bookMapTable.getModel().tickSize)) {
					JOptionPane.showMessageDialog(null, bookMapTable.getAlias() + " is not initialized yet, please wait.", bookMapTable.getAlias(), JOptionPane.DEFAULT_OPTION);
				} else {
					NoteEditorDialog dialog = new NoteEditorDialog(frame, bookMapTable, 
					mouseLevel, activeColumn, chartSettings);
					dialog.setVisible(true);
				}
			}
		});

		popupMenu.add(importNotesItem);
		importNotesItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only custom notes (CN) columns import; other types do nothing, which matches
				// updateMenuState showing this item only for CN.
				ColumnType columnType = ColumnType.valueOf(selectedColumn.getSettings().getType());
                switch (columnType) {
					case CN:
						importNotes();
						break;
					default:
						break;
				}
			}
		});

		// Same CN-only rule as import; the notes of activeColumn are exported.
		popupMenu.add(exportNotesItem);
		exportNotesItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ColumnType columnType = ColumnType.valueOf(selectedColumn.getSettings().getType());
                switch (columnType) {
					case CN:
						exportNotes(activeColumn);
						break;
					default:
						break;
				}

			}
		});
        
        popupMenu.add(clearAllNotesItem);
        clearAllNotesItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Notes are removed only after a Yes answer; No or closing the dialog keeps them.
                if (JOptionPane.showConfirmDialog(
                        frame,
                        "Are you sure you want to clear all custom notes ?",
                        "Confirm",
                        JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
                {
                    bookMapView.removeNotes(activeColumn);
                }
            }
        });
        
		popupMenu.add(configureNotesItem);
		configureNotesItem.addActionListener(event -> {
		    // When the dialog confirms, the chart settings are saved and the notes are refreshed.
		    final ConfigureNotesDialog dialog = new ConfigureNotesDialog(frame, selectedColumn, () -> {
                SettingsManager.getInstance().saveChartSettings(chartSettings);
                bookMapView.refreshNotes();
            });
			dialog.setVisible(true);
		});


        popupMenu.add(configureColumnItem);
        configureColumnItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog receives callbacks to sync painters, save the column order, redo the
                // layout, save settings and reset the view, so it can apply edits on its own.
                final DomSettingsDialog dialog = new DomSettingsDialog(frame, 
                		bookMapView.getColumns(), activeColumn, 
						bookMapTable::syncColumnPainters, 
                        bookMapView::saveColumnOrder, 
                		bookMapTable::invalidateLayout, () -> SettingsManager.getInstance().saveChartSettings(chartSettings),
                        () -> refreshBookMap(),
                        bookMapView);
                // Placed relative to the anchor that mouseReleased stores with
                // DialogPlacer.setAnchor.
                dialog.setLocation(DialogPlacer.getInstance().computePosition(bookMapView, dialog));
                dialog.setVisible(true);
            }
        });

        popupMenu.add(ordersConfigItem);
	    ordersConfigItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                bookMapTable.getProvider().getCurrentInstrument().resizeChart();
            }
        });

		popupMenu.add(settingsItem);
		// The callback saves the selected column's settings and then the chart settings once the
		// cloud notes dialog commits.
		settingsItem.addActionListener(event
	              -> new CloudNotesDialog(settingsProvider,
                                          bookMapView.getAlias(),
                                          frame,
                                          () -> {
                                              bookMapView.saveSettings(selectedColumn.getSettings(), false);
                                              SettingsManager.getInstance().saveChartSettings(chartSettings);
                                          },
		                                  selectedColumn.getSettings().getCloudNotesSettings(),
		                                  chartSettings)
                .setVisible(true));

        popupMenu.add(separator1);

        sessionOrChartAcum.add(sessionAccumulatedItem);
        sessionAccumulatedItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each accumulation item switches the column to its own kind, and leaves a column
                // of that kind as it is.
                ColumnType type = ColumnType.valueOf(selectedColumn.getSettings().getType());
                if (!type.isSessionAccumulated()) {
                    setColumnType(type.getAlternateType());
                }
            }
        });
        popupMenu.add(sessionAccumulatedItem);

        sessionOrChartAcum.add(chartRangeAccumulatedItem);
        chartRangeAccumulatedItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ColumnType type = ColumnType.valueOf(selectedColumn.getSettings().getType());
                // Mirror of the session item: a session-accumulated type switches to its
                // alternate, chart-range type.
                if (type.isSessionAccumulated()) {
                    setColumnType(type.getAlternateType());
                }
            }
        });
        popupMenu.add(chartRangeAccumulatedItem);

        popupMenu.add(separator2);

        // Reset now clears both the accumulated total and the chart-only accumulation of
        // activeColumn.
        resetNowItem.addActionListener(e -> {
            applyResetFromColumn(true, true);
        });
        resetMenu.add(resetNowItem);

        resetConfigItem.addActionListener(e -> {
            // activeColumn indexes chartSettings.getColumns(), so it must match a settings entry
            // when the item fires.
            final ColumnSettings columnSettings = chartSettings.getColumns().get(activeColumn);
            ColumnResetDialog dialog = new ColumnResetDialog(frame, bookMapView, true, chartSettings, columnSettings);
            dialog.setLocationRelativeTo(frame);
            dialog.setVisible(true);
        });
        resetMenu.add(resetConfigItem);

        // Stores the check state on the column's reset settings, which mouseClicked reads before
        // resetting on clicks, then repaints.
        resetOnDoubleClickItem.addActionListener(e -> {
            chartSettings.getColumns().get(activeColumn).getColumnResetSettings()
                    .setResetOnDoubleClick(resetOnDoubleClickItem.isSelected());
            bookMapTable.getGlPanel().repaint();
        });
        resetMenu.add(resetOnDoubleClickItem);

        // Removes the recorded resets and resets the view so accumulation is redrawn without them.
        clearResetsItem.addActionListener(e -> {
            chartSettings.getColumns().get(activeColumn).getColumnResetSettings().clearResets();
            refreshBookMap();
        });
        resetMenu.add(clearResetsItem);

        popupMenu.add(resetMenu);

		// Groups all column type items, including those in the DoM and Notes submenus.
		final ButtonGroup columnType = new ButtonGroup();

        popupMenu.add(separator3);

		columnType.add(currentOrderBookItem);
		currentOrderBookItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ColumnType columnType = ColumnType.COB;
				setColumnType(columnType);
			}
		});
		popupMenu.add(currentOrderBookItem);

		columnType.add(volumeItem);
		volumeItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Keeps the column's accumulation mode: a session-accumulated type becomes SVP and
				// any other type CVP; the same rule picks STC or CTC and SQC or CQC below.
				ColumnType columnType = ColumnType.valueOf(selectedColumn.getSettings().getType()).isSessionAccumulated() ? ColumnType.SVP : ColumnType.CVP;
				setColumnType(columnType);
				refreshBookMap();
			}
		});
		popupMenu.add(volumeItem);

		columnType.add(tradesCounterItem);
		tradesCounterItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ColumnType columnType = ColumnType.valueOf(selectedColumn.getSettings().getType()).isSessionAccumulated() ? ColumnType.STC : ColumnType.CTC;
				setColumnType(columnType);
				refreshBookMap();
			}
		});
		popupMenu.add(tradesCounterItem);

		columnType.add(quotesCounterItem);
		quotesCounterItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ColumnType columnType = ColumnType.valueOf(selectedColumn.getSettings().getType()).isSessionAccumulated() ? ColumnType.SQC : ColumnType.CQC;
				setColumnType(columnType);
				refreshBookMap();
			}
		});
		popupMenu.add(quotesCounterItem);

		columnType.add(quotesDeltaItem);
		quotesDeltaItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setColumnType(ColumnType.DELTA);
			}
		});
		popupMenu.add(quotesDeltaItem);

		final JMenu domMenu = new JMenu("Trading DoM");
        // With limited features the DoM submenu is built but never added, so its items cannot be
        // reached.
        if (!BuildFlags.limitedFeatures) {
            popupMenu.add(domMenu);
        }

        addDefaultDomColumnsItem.addActionListener(new ActionListener() {
            // Titles by DoM index: index 1 is BUY and index 6 is T, read as titles[index - 1].
            String[] titles = {"BUY", "SELL", "BID", "PR", "ASK", "T"};

            @Override
            public void actionPerformed(ActionEvent e) {
                // All six columns go to the same index, the one under the last mouse point, in
                // descending DoM index; e.g. index 4 creates a DOM_PRICE_AXIS column titled PR.
                addDomColumn(ColumnType.DOM_LAST_TRADE, 6);
                addDomColumn(ColumnType.DOM_MARKET_DEPTH,5);
				addDomColumn(ColumnType.DOM_PRICE_AXIS,4);
                addDomColumn(ColumnType.DOM_MARKET_DEPTH,3);
                addDomColumn(ColumnType.DOM_ORDERS,2);
                addDomColumn(ColumnType.DOM_ORDERS,1);
            }

            private void addDomColumn(ColumnType type, int index) {
                // Each new column starts as a copy of the selected column's settings, then its
                // type, DoM defaults and title are replaced.
                ColumnSettings settings = new ColumnSettings(selectedColumn.getSettings());
                settings.setType(type.name());
                settings.getDomSettings().loadDefaultSettings(index);
                settings.setTitle(titles[index - 1]);
                bookMapView.addColumnAt(settings, bookMapView.getColumnIndexAt(lastMousePoint));
            }
        });
        domMenu.add(addDefaultDomColumnsItem);

        lastTradeItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ColumnType columnType = ColumnType.DOM_LAST_TRADE;
				setColumnType(columnType);
			}
		});
        domMenu.add(lastTradeItem);
		columnType.add(lastTradeItem);

        marketDepthItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ColumnType columnType = ColumnType.DOM_MARKET_DEPTH;
				setColumnType(columnType);
			}
		});
        domMenu.add(marketDepthItem);
		columnType.add(marketDepthItem);

		ordersItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ColumnType columnType = ColumnType.DOM_ORDERS;
				setColumnType(columnType);
			}
		});
        domMenu.add(ordersItem);
		columnType.add(ordersItem);

        priceAxisItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ColumnType columnType = ColumnType.DOM_PRICE_AXIS;
				setColumnType(columnType);
			}
		});
		domMenu.add(priceAxisItem);
		columnType.add(priceAxisItem);

		// Same limited-features rule as the DoM submenu.
		final JMenu notesMenu = new JMenu("Notes");
		if (!BuildFlags.limitedFeatures) {
			popupMenu.add(notesMenu);
		}

		columnType.add(customNotesItem);
		customNotesItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setColumnType(ColumnType.CN);
			}
		});
		notesMenu.add(customNotesItem);

        // The expert and cloud notes items join the group and the menu only when the view allows
        // them; otherwise they stay detached.
        if (bookMapView.isTradingAllowed()) {
			columnType.add(expertNotesItem);
			expertNotesItem.addActionListener(event -> setColumnType(ColumnType.JS));
			notesMenu.add(expertNotesItem);
		}

		if (bookMapView.isChartNotesAllowed()) {
            columnType.add(cloudNotesItem);
            cloudNotesItem.addActionListener(event -> setColumnType(ColumnType.CLN));
            notesMenu.add(cloudNotesItem);
		}

		columnType.add(timeAndSalesItem);
		// Left in the menu but disabled when the view disallows time and sales, with a tooltip
		// that says why.
		timeAndSalesItem.setEnabled(bookMapView.timeAndSaleWindow);
		if (!bookMapView.timeAndSaleWindow) {
			timeAndSalesItem.setToolTipText("<html>Time And Sales column is not allowed <br> by your license</html>");
		}
		timeAndSalesItem.addActionListener(event -> setColumnType(ColumnType.TNS));

		popupMenu.add(timeAndSalesItem);

        popupMenu.add(separator4);

        // Inserts a column built from the selected column's settings at the index under the last
        // click.
        insertColumnItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final int colIndex = bookMapView.getColumnIndexAt(lastMousePoint);
                bookMapView.addColumnAt(selectedColumn.getSettings(), colIndex);
            }
        });
        popupMenu.add(insertColumnItem);

        // Removes the column at the last click's index; mouseReleased disables this item when too
        // few columns remain.
        hideColumnItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final int colIndex = bookMapView.getColumnIndexAt(lastMousePoint);
                bookMapView.removeColumnAt(colIndex);
            }
        });
        popupMenu.add(hideColumnItem);

	}

	/**
	 * Every refresh in this class goes through the panel's resetView.
	 */
	private void refreshBookMap() {
	    bookMapView.resetView();
	}

	/**
	 * Passes refreshBookMap as the completion callback, so the view is reset after Utils finishes
	 * the reset.
	 */
	private void applyReset(boolean resetAccumulatedTotal, boolean resetChartOnlyAccumulation, ColumnSettings columnSettings, BookSampler model) {
        Utils.resetColumnPending(resetAccumulatedTotal, resetChartOnlyAccumulation,
                columnSettings, model, () -> refreshBookMap());
    }

    /**
     * Targets the settings of activeColumn and the current chart model; the flags choose which
     * parts of the accumulation are reset.
     */
    private void applyResetFromColumn(boolean resetAccumulatedTotal, boolean resetChartOnlyAccumulation) {
        applyReset(resetAccumulatedTotal, resetChartOnlyAccumulation, chartSettings.getColumns().get(activeColumn),
                bookMapTable.getModel());
	}

	/**
	 * Applies a new type to selectedColumn after type-specific preparation, then notifies the view
	 * and refreshes notes and settings. It then runs and clears any pendingAction, so a showFor
	 * callback fires once.
	 */
	private void setColumnType(ColumnType type) {
        // Orders-related types need recentering: a NONE recenter mode becomes AUTO and is saved;
        // any other mode is left as it is.
        if (type.isOrdersRelated()) {
            BookMapGlTableSettings.RecenterSettings recenterSettings = chartSettings.getBookMapGlTableSettings().getRecenterSettings();
            if (recenterSettings.getRecenterMode() == BookMapGlTableSettings.RecenterSettings.RecenterMode.NONE) {
                recenterSettings.setRecenterMode(BookMapGlTableSettings.RecenterSettings.RecenterMode.AUTO);
                SettingsManager.getInstance().saveChartSettings(chartSettings);
            }
        } else if (type == ColumnType.CLN) {
            // Cloud notes show an information dialog each time the type is chosen; the change goes
            // ahead after the dialog closes.
            JOptionPane.showMessageDialog(frame, "<html>By proceeding, you accept that Examplesoft, its affiliates and partners do not provide trading advice or<br>recommendations through its CloudNotes service. These are provided for information purposes only.<br>You are indemnifying all parties providing these zones and levels and you acknowledge that<br>you are solely responsible for your trading results. Trading is not suitable for all investors.</html>",
                    "Cloud notes disclaimer", JOptionPane.INFORMATION_MESSAGE);
        } else if (type == ColumnType.DELTA) {
            // Delta columns are set to non-extended before the type changes.
            selectedColumn.getSettings().setExtended(false);
        }

        // The old type is read before setType so the view can react to the change from it to the
        // new type.
        final ColumnType oldType = ColumnType.valueOf(selectedColumn.getSettings().getType());
        selectedColumn.setType(type);
        bookMapView.onColumnTypeChanged(oldType, type, activeColumn);

        bookMapView.refreshNotes();
        bookMapView.applyColumnSettings();

        // Cleared after running, so later type changes from menus opened by the mouse do not
        // repeat it.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
        bookMapTable.requestUpdate();
	}

	/**
	 * Sets the visibility and selection of every item to match a column. settings supplies the
	 * accumulation and reset flags while selectedColumn supplies the type, so both should refer to
	 * the same column.
	 */
	private void updateMenuState(ColumnSettings settings, boolean showConfig) {
		// The flag is inverted on entry: mouseReleased passes false, which shows the configuration
		// items, and showFor passes true, which hides them and leaves only the type and
		// accumulation choices.
		showConfig = !showConfig;

        boolean isAcum = ColumnType.valueOf(settings.getType()).isSessionAccumulated();
        sessionAccumulatedItem.setSelected(isAcum);
        chartRangeAccumulatedItem.setSelected(!isAcum);

		boolean cumulative;
		ColumnType selectedType = ColumnType.valueOf(selectedColumn.getSettings().getType());
		// Only these six counter and volume types accumulate values, so only they offer the Reset
		// submenu.
		cumulative = selectedType == ColumnType.CQC
						   || selectedType == ColumnType.SQC
						   || selectedType == ColumnType.CTC
						   || selectedType == ColumnType.STC
						   || selectedType == ColumnType.CVP
						   || selectedType == ColumnType.SVP;

		resetMenu.setVisible(showConfig && cumulative);

		addEditNoteItem.setVisible(showConfig && selectedType == ColumnType.CN);
		importNotesItem.setVisible(showConfig && selectedType == ColumnType.CN);
		exportNotesItem.setVisible(showConfig && selectedType == ColumnType.CN);
        clearAllNotesItem.setVisible(showConfig && selectedType == ColumnType.CN);

		// Types with an alternate (session or chart range) form show both accumulation items;
		// other types hide them.
		boolean hasAcumulation = selectedType.getAlternateType() != null;
		sessionAccumulatedItem.setVisible(hasAcumulation);
		chartRangeAccumulatedItem.setVisible(hasAcumulation);
		configureNotesItem.setVisible(showConfig && selectedType == ColumnType.JS);
		ordersConfigItem.setVisible(showConfig && selectedType.isOrdersRelated());
		settingsItem.setVisible(showConfig && selectedType == ColumnType.CLN);
        // Shown only when the accumulation items above are visible.
        separator1.setVisible(showConfig && sessionAccumulatedItem.isVisible());

        // Unlike the other separators, this one does not depend on showConfig.
        separator2.setVisible(cumulative);

        separator3.setVisible(showConfig && selectedType != ColumnType.TNS);
        separator4.setVisible(showConfig);

        resetOnDoubleClickItem.setSelected(settings.getColumnResetSettings().isResetOnDoubleClick());

		currentOrderBookItem.setSelected(selectedType == ColumnType.COB);

		// One item covers both forms of a type, e.g. the volume item is selected for SVP and for
		// SVP's alternate type.
		volumeItem.setSelected(selectedType == ColumnType.SVP
				|| selectedType == ColumnType.SVP.getAlternateType());
		tradesCounterItem.setSelected(selectedType == ColumnType.STC
				|| selectedType == ColumnType.STC.getAlternateType());
		quotesCounterItem.setSelected(selectedType == ColumnType.SQC
				|| selectedType == ColumnType.SQC.getAlternateType());
		quotesDeltaItem.setSelected(selectedType == ColumnType.DELTA);

		customNotesItem.setSelected(selectedType == ColumnType.CN);
		expertNotesItem.setSelected(selectedType == ColumnType.JS);
		cloudNotesItem.setSelected(selectedType == ColumnType.CLN);
		timeAndSalesItem.setSelected(selectedType == ColumnType.TNS);
		lastTradeItem.setSelected(selectedType == ColumnType.DOM_LAST_TRADE);
		marketDepthItem.setSelected(selectedType == ColumnType.DOM_MARKET_DEPTH);
		ordersItem.setSelected(selectedType == ColumnType.DOM_ORDERS);
		priceAxisItem.setSelected(selectedType == ColumnType.DOM_PRICE_AXIS);

		addDefaultDomColumnsItem.setVisible(showConfig);
		configureColumnItem.setVisible(showConfig);
		insertColumnItem.setVisible(showConfig);
        hideColumnItem.setVisible(showConfig);
	}

	/**
	 * Mouse click fired on the bookMapView.
	 * - remove a custom note or open the note editor
	 * - reset accumulated values
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		// Events already consumed by another listener are ignored, as in the other handlers.
		if (e.isConsumed()) return;
		final Point point = e.getPoint();
		if (!bookMapView.contains(point)) return;

        // Mouse state is stored before the checks below return, so menu actions still see the
        // latest click position.
        mouseColumn = bookMapView.getColumnIndexAt(point);

        lastMousePoint = point;

		mouseLevel = bookMapView.getPriceAt(point);

        selectedColumn = bookMapView.getColumnAt(point);
		activeColumn = mouseColumn;

        ColumnType columnType;
        // Returns for clicks outside any column, on the heatmap, with the right button (handled on
        // release), or while the popup is open; the assignment inside the condition gives
        // columnType its value for the switch.
        if (selectedColumn == null
                || (columnType = ColumnType.valueOf(selectedColumn.getSettings().getType()))
								    == ColumnType.HEATMAP
                || SwingUtilities.isRightMouseButton(e)
                || popupMenu.isVisible()) {
            return;
        }

        switch (columnType) {
            case CN:
                // Any tooltip is stopped on a click so it does not stay over the editor.
                stopTooltip();
                Note n = findNote(point, columnType, true, 0);
                // A note whose notification is in progress ignores clicks.
                if (n != null && n.isNotificationInProgress) break;

                mouseLevel = bookMapView.getPriceAt(point);
                bookMapView.getColumnIndexAt(lastMousePoint);
                // colX is the left edge of the active column, summed from the widths of the
                // columns before it; e.g. widths 100 and 60 before column 2 give colX = 160.
                int colX = 0;
                for (int col = 0; col < activeColumn; col++) {
                    colX += bookMapView.getColumnAtIndex(col).getWidth();
                }
                // A click inside the note's marker area removes the note and saves the column's
                // notes; the area's width is the larger of the row height and the notes column
                // width.
                if (n != null
                        && isWithinNote(Math.max(bookMapTable.getHeatmapRowHeight(), bookMapTable.getNotesColumnWidth()),
                        n.alignment,
                        point.x - colX,
                        selectedColumn.getWidth())) {
                    NoteManager nm = bookMapTable.getNote(ColumnType.CN, activeColumn);
                    nm.removeNote(n.price);
                    chartSettings.getCustomNotes().update(activeColumn, nm);
                    SettingsManager.getInstance().saveChartSettings(chartSettings);
                } else {
                    // The editor opens at the found note's level, converted back from the note's
                    // key (referenceIndex minus level), or at the level under the mouse when there
                    // is no note.
                    int mousePrice = n != null ? bookMapTable.getModel().referenceIndex - n.price : mouseLevel;
                    if (Double.isNaN(bookMapTable.getModel().tickSize)) {
                        JOptionPane.showMessageDialog(null,
                                bookMapTable.getAlias() + " is not initialized, please wait.",
                                bookMapTable.getAlias(), JOptionPane.DEFAULT_OPTION);
                    } else {
                        NoteEditorDialog dialog = new NoteEditorDialog(frame, bookMapTable, mousePrice, activeColumn, chartSettings);
                        dialog.setVisible(true);
                    }
                }
                break;
            case CQC:
            case SQC:
            case CTC:
            case STC:
            case CVP:
            case SVP:
                // Clicks reset accumulation only when reset on double click is enabled for the
                // column.
                if (selectedColumn.getSettings().getColumnResetSettings().isResetOnDoubleClick()) {
                    // Even click counts (2, 4, ...) reset both parts; a single click resets one
                    // part chosen by the click's price zone, and clicks between the zones do
                    // nothing.
                    if (e.getClickCount() % 2 == 0) {
                        applyResetFromColumn(true, true);
                    } else {
                        int doubleClickZone = getDoubleClickZone();
                        if (doubleClickZone == 1) {
                            applyResetFromColumn(true, false);
                        } else if (doubleClickZone == 2) {
                            applyResetFromColumn(false, true);
                        }
                    }
                }
                break;
            default:
                break;
        }
	}

    /**
     * @return  1 if at or above the high tick; 2 if at or below the low tick; 0 - others
     */
    private int getDoubleClickZone() {
        // Ticks are model indices; the high tick comes from bestPrices.seconds and the low tick
        // from bestPrices.firsts at the model's current index.
        int mouseTick = bookMapView.getPriceAt(lastMousePoint);
        int highTick = bookMapTable.getModel().indexOfPrice(bookMapTable.getModel().bestPrices.seconds[bookMapTable.getModel().currentIndex]);
        int lowTick = bookMapTable.getModel().indexOfPrice(bookMapTable.getModel().bestPrices.firsts[bookMapTable.getModel().currentIndex]);
        // E.g. with highTick 105 and lowTick 104, the mouse at 107 gives 1 and at 104 gives 2;
        // with highTick 110 and lowTick 100, the mouse at 105 gives 0.
        return mouseTick >= highTick ? 1 : (mouseTick <= lowTick ? 2 : 0);
    }

    /**
     * Checks whether an x offset inside the column falls within the note marker of width h, which
     * sits at the left edge for right alignment and at the right edge otherwise. E.g. with
     * colWidth 60 and h 10, other alignments accept 51 to 59 and right alignment accepts 1 to 9,
     * since both bounds are exclusive.
     */
    private boolean isWithinNote(int h, Alignment alignment, int underMouseIndex, int colWidth) {
        int upperBound = 0;
        if (!alignment.equals(Alignment.right)) {
            upperBound += colWidth - h;
        }
        if (underMouseIndex > upperBound
                && underMouseIndex < upperBound + h) {
            return true;
        }
        return false;
    }

    /**
     * Triggered by mouse press + move
     * `draggedNote` is set on the first mouse drag over a custom notes column.
     */
	@Override
	public void mouseDragged(MouseEvent e) {
		if (e.isConsumed()) return;
		final Point point = e.getPoint();
		if(!bookMapView.contains(point)) return;
        selectedColumn = bookMapView.getColumnAt(point);
        if (selectedColumn == null) return;
        // Only the first drag event of a gesture picks the note; later drag events keep
        // draggedNote until release.
        if (selectedColumn != null
                && ColumnType.valueOf(selectedColumn.getSettings().getType()) == ColumnType.CN
                && draggedNote == null) {
			// draggedNote is null when the drag starts away from any note; dragColumn is set
			// either way.
			draggedNote = findNote(point, ColumnType.CN, true, 0);
			dragColumn = selectedColumn;
		}
	}

    /**
     * Shows the context menu on right click
     * and moves a dragged note to the release point
     */
	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isConsumed()) return;
		final Point point = e.getPoint();
		// Non-interactive charts ignore releases entirely, and drag state is then left as it was.
		if(!bookMapView.contains(point) || !bookMapView.isChartInteractive()) {
			return;
		}
        // Stores the same mouse state as mouseClicked so menu items act on the release position.
        selectedColumn = bookMapView.getColumnAt(point);
        mouseColumn = bookMapView.getColumnIndexAt(point);
		activeColumn = mouseColumn;
		lastMousePoint = point;
		mouseLevel = bookMapView.getPriceAt(point);
		ColumnType out = null;
		if (selectedColumn != null) {
			out = ColumnType.valueOf(selectedColumn.getSettings().getType());
		}
		final ColumnType column = out;
		if (selectedColumn != null
				&& column != ColumnType.HEATMAP
				&& SwingUtilities.isRightMouseButton(e)) {
			// Hiding is allowed only while more than three columns exist with the trade control
			// visible, or more than two otherwise.
			hideColumnItem.setEnabled(bookMapView.isTradeControlVisible() ? bookMapView.getColumnCount() > 3 : bookMapView.getColumnCount() > 2);
			updateMenuState(selectedColumn.getSettings(), false);
			// The anchor lets dialogs opened from the menu be placed near the click.
			DialogPlacer.getInstance().setAnchor(point, bookMapTable.getPanel());
			// The popup needs its invoker on screen, so a warning is logged when the invoker is
			// not showing.
			if (e.getComponent().isShowing()) {
				popupMenu.show(e.getComponent(), point.x, point.y);
			} else {
				Log.warn("Popup was not shown: invokker is not showing");
			}
		}
		// A drag moves a note only when it ends over the column where it started and the drop
		// level has no note of its own.
		if (selectedColumn != null
				&& column == ColumnType.CN
				&& draggedNote != null
				&& dragColumn == selectedColumn
				&& findNote(point, ColumnType.CN, true, 0) == null) {
            NoteManager model = bookMapTable.getNote(ColumnType.CN, activeColumn );
            // The target level is the chart price at the drop point divided by tick size,
            // truncated; e.g. price 100.30 with tick 0.25 gives 401.
            int targetPrice = (int) (bookMapTable.getPriceAt(point) / bookMapTable.getModel().tickSize);
            model.moveNote(draggedNote, targetPrice);
            chartSettings.getCustomNotes().update(activeColumn, model);
            SettingsManager.getInstance().saveChartSettings(chartSettings);
		}
		// Drag state is cleared after every release that passes the checks above, whether or not a
		// note moved.
		draggedNote = null;
		dragColumn = null;
	}

	/**
	 * Opens the menu for a given column without a mouse event; onClose becomes pendingAction and
	 * runs after the next type change.
	 */
	public void showFor(ColumnSettings columnSettings, Component component, Runnable onClose) {
	    pendingAction = onClose;
		// The index comes from the column's position in the settings list, so columnSettings must
		// be an element of it.
		activeColumn = chartSettings.getColumns().indexOf(columnSettings);
        selectedColumn = bookMapView.getColumnAtIndex(activeColumn);
		updateMenuState(columnSettings, true);
		// A y equal to the component's height places the menu below the component.
		popupMenu.show(component, component.getX(), component.getHeight());
	}

	public void onClose() {
	}
	

	@Override
	public void mouseMoved(MouseEvent e) {
		if (e.isConsumed()) return;
        final Point point = e.getPoint();
        // Copied before conversion so the event point stays in view coordinates.
        lastScreenPoint = new Point(point);
		SwingUtilities.convertPointToScreen(lastScreenPoint, bookMapView.getGlPainter().getPanel());
        SettingsColumn hoveredColumn = bookMapView.getColumnAt(point);
		if (hoveredColumn == null) return;
		int newMouseCol = bookMapView.getColumnIndexAt(point);
		// Moving to a different column clears the hover effects left on the old one before
		// mouseColumn is updated.
		if (newMouseCol != mouseColumn) {
			clearHover();
		}
        mouseColumn = newMouseCol;

        ColumnType columnType = ColumnType.valueOf(hoveredColumn.getSettings().getType());

        BookMapChart bookMapTable = bookMapView.getGlPainter();
        // Note columns show tooltips; other types except the heatmap reset the offset of the CN
        // note manager for the column.
        switch (columnType) {
            default:
                if (bookMapTable == null) {
                    Log.error("bookMapTable == null col=" + columnType);
                } else if (bookMapTable.getNote(ColumnType.CN, mouseColumn) == null) {
                    Log.error("bookMapTable.getNotesModel(BookMapColumnType.CN, mouseColumnPosition) == null col=" + columnType);
                }
                NoteManager noteManager = bookMapTable.getNote(ColumnType.CN, mouseColumn);
                // With limited features, a missing CN note manager is skipped.
                if (BuildFlags.limitedFeatures &&
                        noteManager == null) {
                        break;
                }
                noteManager.setOffset(0);
                break;
            case CN:
            case JS:
            case CLN:
                // A new tooltip thread starts for each move over a note, after the previous one is
                // interrupted.
                Note note = findNote(point, columnType, true, 0);
                if (note != null) {
                    stopTooltip();
                    // Empty note text is shown as <empty>, so the tooltip is never blank.
                    String noteText = StringUtils.isNotEmpty(note.note) ? note.note : "<empty>";
                    tooltipThread = Utils.newThread(new NoteTooltip(noteText, note.backgroundColor, note.textColor));
                    tooltipThread.start();
                    // The note manager's offset is set to the hovered note's price, and back to 0
                    // when no note is hovered.
                    bookMapTable.getNote(columnType, mouseColumn).setOffset(note.price);
                } else {
                    stopTooltip();
                    bookMapTable.getNote(columnType, mouseColumn).setOffset(0);
                }
                // Only custom notes columns switch to the hand cursor over a note.
                if (columnType == ColumnType.CN) {
                    bookMapTable.setCursor(note != null ? noteCursor : defaultCursor);
                }
                break;
            case HEATMAP:
                break;
        }
	}

    /**
     * Leaving the view clears the tooltip and hover state of the last column.
     */
    @Override
    public void mouseExited(MouseEvent e) {
        clearHover();

    }

    /**
     * Undoes hover effects on column mouseColumn: note columns lose their tooltip and offsets, and
     * orders columns their cancel mode and cursor point.
     */
    private void clearHover() {
        final SettingsColumn column = bookMapView.getColumnAtIndex(mouseColumn);

        if (column == null) {
            return;
        }

        ColumnType mouseOverType = ColumnType.valueOf(column.getSettings().getType());
        if (mouseOverType == ColumnType.CN || mouseOverType == ColumnType.JS || mouseOverType == ColumnType.CLN) {
            stopTooltip();
            // Offsets of all three note types are reset, skipping types whose managed list is
            // empty.
            for (ColumnType noteType : new ColumnType[]{ColumnType.CN, ColumnType.JS, ColumnType.CLN}) {
                if (!bookMapView.getGlPainter().getManagedList(noteType).isEmpty()) {
                    bookMapView.getGlPainter().getNote(noteType, mouseColumn).setOffset(0);
                }
            }
        }
        if (mouseOverType.isOrdersRelated()) {
            // Orders-related columns carry a DomColumn as paint data, and the cast relies on that.
            DomColumn domColumn = (DomColumn) column.getPaintData();
            domColumn.setCancelEnabled(false);
            domColumn.setCursorPoint((Point) null);
        }
	}

	/**
	 * Interrupting ends the tooltip thread's loop, which hides its window.
	 */
	private void stopTooltip() {
		if (tooltipThread != null) {
			tooltipThread.interrupt();
		}
		tooltipThread = null;
	}


	/**
	 * @param p point under mouse 
	 * @param col column type
	 * @param recursive searching for a note either above or below the selected price level, instead of
	 * exactly at it
	 * @param priceRangeOffset offset in price levels from the level under the point
	 */
	private Note findNote(Point p, ColumnType col, boolean recursive, int priceRangeOffset) {
		// Nearby levels are searched only when rows are under 5 pixels high, where hitting a
		// note's exact level is hard.
		final BookMapChart bookMapTable = bookMapView.getGlPainter();
		recursive = recursive && bookMapTable.getHeatmapRowHeight() < 5;
		// searchOffsetReps is the number of rows that fit in 10 pixels; e.g. heatmap height 400
		// with 200 rows gives a row height of 2 and 5 reps, so levels ±1 to ±4 are tried, nearest
		// first and + before −.
		int searchOffsetReps = (int) (10.0 / ((double) bookMapTable.getHeatmapHeight() / bookMapTable.getRowCount()));
		int notePrice = bookMapView.getPriceAt(p);
		// Notes are keyed by referenceIndex minus level; e.g. referenceIndex 1000, level 40 and
		// offset 2 give key 958.
		notePrice = bookMapTable.getModel().referenceIndex - (notePrice + priceRangeOffset);
		NoteManager nm = bookMapTable.getNote(col, mouseColumn);
        // the status note (Note.PRICE_CENTER) is checked first, then the note exactly at the
        // level under the point, and only then the neighbouring levels
        Note note = nm.getNoteCopy(Integer.MAX_VALUE - 1);
        if (note == null) {
            note = nm.getNoteCopy(notePrice);
        }

		if (note != null) {
			return note;
        } else if (recursive) {
            for (int offsetReps = 1; offsetReps < searchOffsetReps; offsetReps++) {
                // Nested calls pass recursive as false, so the search goes only one level deep.
                Note n = findNote(p, col, false, offsetReps);
                if (n != null) {
                    return n;
                }
                n = findNote(p, col, false, offsetReps * -1);
                if (n != null) {
                    return n;
                }
            }
            // If no neighbouring level has a note, the exact-level lookup is repeated and its
            // result returned.
            return nm.getNoteCopy(notePrice);
		} else {
			return nm.getNoteCopy(notePrice);
		}
	}

	/**
	 * Runs NotesImportTask on the executor for the column active when the file was picked, and
	 * waits on the calling thread for its count; failures come back wrapped in ExecutionException
	 * and are shown as dialogs.
	 */
	private void importNotes() {
		FileDialog fileDialog = new FileDialog(frame, "Import custom notes", FileDialog.LOAD);
		fileDialog.setDirectory(AppPaths.defaultDirectory);
		fileDialog.setFile("*.csv");
		fileDialog.setVisible(true);
		// The local copy keeps the column fixed even if mouse handlers change activeColumn while
		// the task runs.
		int activeColumn = this.activeColumn;
		if(fileDialog.getFile() != null) {
			String path = fileDialog.getDirectory() + File.separator + fileDialog.getFile();
			File file = new File(path);
			try {
				final Future<Integer> future = executor.submit(new NotesImportTask(this, file, activeColumn));
				// A zero count means the file had no notes for this instrument; nonzero results
				// are handled by the task's confirmation step.
				if (future.get() == 0) {
					JOptionPane.showMessageDialog(frame, "No custom notes found for this instrument." ,"File parser", JOptionPane.INFORMATION_MESSAGE);
				}
			} catch(ExecutionException e) {
				// The task's own exception is the cause; a null or empty message is replaced by
				// generic text.
				Throwable cause = e.getCause();
				String message = cause == null ? "unknown internal error" : cause.getMessage();
				if(message == null || message.length() == 0) {
					message = "unknown error";
				}
				// Missing files get a short not-found message; other errors are shown and logged.
				if(cause instanceof NoSuchFileException || cause instanceof FileNotFoundException) {
					JOptionPane.showMessageDialog(frame, "File not found: " + file.getAbsolutePath(), "File read error", JOptionPane.ERROR_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(frame, "File parsing error: \n" + message, "File parse error", JOptionPane.ERROR_MESSAGE);
					Log.error("File parsing error during importing notes", cause);
				}
			} catch(InterruptedException e) {
				// The interrupt status is restored so callers can see it.
				Thread.currentThread().interrupt();
			}
		}
	}

    /**
     * Writes the column's notes to a CSV file chosen in a save dialog, on the executor, and waits
     * for the write; a column with no notes shows a message instead.
     */
    private void exportNotes(final int column) {
	    if (bookMapView.countNotes(column) == 0) {
            JOptionPane.showMessageDialog(frame, "No custom notes found for this column" ,"Export custom notes error", JOptionPane.INFORMATION_MESSAGE);
		} else {
	        // The chart's symbol is written as the title, the same value NotesImportTask passes
	        // when reading.
	        final String title = bookMapView.getGlPainter().getSymbol();
            FileDialog fileDialog = new FileDialog(this.frame, "Export custom notes", FileDialog.SAVE);
            fileDialog.setDirectory(AppPaths.defaultDirectory);
            fileDialog.setVisible(true);

            if(fileDialog.getFile() != null) {
                String path = fileDialog.getDirectory() + File.separator + fileDialog.getFile();
                // E.g. notes becomes notes.csv; a name that already ends in csv, such as
                // notes.csv, is kept.
                if(!path.endsWith("csv")) {
                    path += ".csv";
                }
                File file = new File(path);
                try {
                    // The writer uses the chart's custom note settings and the current tick size,
                    // and the task returns the number of notes written.
                    Future<Integer> future = executor.submit(new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            List<Note> notes = bookMapView.getNotes(column);
							ComponentFactory.createWithSettings(chartSettings.getCustomNoteSettings())
							.writeNotes(file.toPath(),
									bookMapView.getGlPainter().getModel().tickSize,
									title,
									notes);
                            return notes.size();
                        }
                    });
                    future.get();
                } catch(Exception e) {
                    // Any failure, including interruption, is reported in one dialog.
                    JOptionPane.showMessageDialog(this.frame, "File writing error: \n" + e.getMessage(), "Notes export error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
	}
}
