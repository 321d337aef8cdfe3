/*
 * Shows a Swing window listing depth, trade, custom, indicator, order and execution events between
 * two nanosecond timestamps, and exports them to CSV. A background thread pulls events from an
 * EventProvider in two-minute chunks through eventsStream, which turns each event into an EventRow
 * and applies the optional alias filter. rebuildTable collects the rows into a read-only table
 * model capped at MAX_ROWS, while writeCsvFile streams every row to a file. Swing state is touched
 * only through invokeLater: controls are disabled when a fetch starts and re-enabled when
 * fetchEvents ends. The volatile aborted flag is set by the Abort button and polled by the worker
 * between chunks.
 */
package velox.bookmap;

import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import velox.api.layer0.data.IndicatorDefinitionUserMessage;
import velox.api.layer0.data.IndicatorPointUserMessage;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.events.OrderExecutedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatedEvent;
import velox.api.layer1.layers.Layer1ApiUserIndicatorsConverterLayer;
import velox.common.DialogChoice;
import velox.common.Utils;

/**
 * Window over a fixed time range and alias; every fetch re-reads the provider, because rows are
 * never cached between rebuilds.
 */
public class EventsListFrame extends JFrame {
	/**
	 * Headers of the on-screen table, matching the seven values rebuildTable puts in each row.
	 */
	private static final String COLUMN_NAMES[] = new String[] { "Time", "Instrument", "Source", "Side", "Price", "Size",
			"Details" };

	/**
	 * CSV headers: the table columns plus the raw nanosecond timestamp, which writeCsvFile passes
	 * as the eighth value of each row.
	 */
	private static final String COLUMN_NAMES_WITH_NANOS[] = new String[] { "Time", "Instrument", "Source", "Side",
			"Price", "Size", "Details", "Time (nanoseconds)" };

	/**
	 * Width of each window requested from the provider. For example, a 5-minute range is read as
	 * three chunks of 2, 2 and 1 minutes.
	 */
	public final static long CHUNK_NANOS = TimeUnit.MINUTES.toNanos(2);

	/**
	 * Limit on rows kept for the table only; the CSV export does not apply it.
	 */
	private static final long MAX_ROWS = 1000000;

	/**
	 * Range bounds in nanoseconds, as formatTime shows by dividing by 1,000,000 to get Date
	 * milliseconds.
	 */
	private final long startTime;
	private final long endTime;
	private final String alias;

	@FunctionalInterface
	public interface EventProvider {
		/**
		 * eventsStream always passes sorted=true.
		 */
		List<AliasedEvent> getEvents(long startTime, long endTime, boolean sorted);
	}

	/**
	 * Labels written into the Source column for the built-in event kinds.
	 */
	static enum EventType {
		DEPTH("Depth"), TRADE("Trade"), CUSTOM("Custom"), ORDER("Order"), EXECUTION("Execution");

		private final String label;

		private EventType(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * One displayed or exported row. A null buy means no side and prints blank, true prints B and
	 * false prints S; a NaN price or size prints blank.
	 */
	public static class EventRow {
		public final long time;
		public final String alias;
		public final String source;
		public final Boolean buy;
		public final double price;
		public final double size;
		public final String details;

		public EventRow(long time, String alias, String source, Boolean buy, double price, double size,
				String details) {
			this.time = time;
			this.alias = alias;
			this.source = source;
			this.buy = buy;
			this.price = price;
			this.size = size;
			this.details = details;
		}

		/**
		 * Reads fields in a fixed order: alias, source, one side byte, price, size, details. Side
		 * byte 0xff gives null, 1 gives buy, and any other value gives sell, so 0 becomes S.
		 */
		public static EventRow fromBytes(long time, byte[] bytes) {
			try (EventDataInput eventInput = new EventDataInput(new ByteArrayInputStream(bytes))) {
				String alias = eventInput.readString();
				String source = eventInput.readString();
				byte buyByte = eventInput.readByte();
				Boolean buy = buyByte == (byte) 0xff ? null : buyByte == 1;
				double price = eventInput.readDouble();
				double size = eventInput.readDouble();
				String details = eventInput.readString();
				return new EventRow(time, alias, source, buy, price, size, details);
			} catch (IOException e) {
				// The input is an in-memory array, so an IOException is only rethrown unchecked.
				throw new RuntimeException("Not supposed to happen (reading from array)", e);
			}
		}

		@Override
		public String toString() {
			return "TextData [time=" + time + ", alias=" + alias + ", price=" + price + ", data=" + details + "]";
		}

		/**
		 * Price is scaled by the alias's multiplier (e.g. 12345 × 0.25 = 3086.25); size is not
		 * scaled.
		 */
		public static EventRow fromDepth(String alias, DepthEvent depth,
				Function<String, Double> priceMultipliers) {
			return new EventRow(depth.time, alias, EventType.DEPTH.toString(), depth.isBid,
					depth.price * priceMultipliers.apply(alias), depth.size, null);
		}

		public static EventRow fromTrade(String alias, TradeEvent trade,
				Function<String, Double> priceMultipliers) {
			// Side is the aggressor flag, so a bid-aggressor trade shows B.
			return new EventRow(trade.time, alias, EventType.TRADE.toString(), trade.isBidAggressor,
					trade.price * priceMultipliers.apply(alias), trade.size, null);
		}

		/**
		 * Alias and name come from the definition registry by point id, with placeholders when no
		 * definition is found. Size is NaN so it prints blank, and the price is not scaled.
		 */
		public static EventRow fromIndicator(long time, String name, byte[] data) {
			IndicatorPointUserMessage indicatorPoint = Layer1ApiUserIndicatorsConverterLayer.parsePoint(name, data);
			IndicatorDefinitionUserMessage def = IndicatorDefinitionRegistry.getInstance()
					.getDefinition(indicatorPoint.id);
			String indicatorName = def == null ? "<Unknown indicator>" : def.indicatorName;
			String indicatorAlias = def == null ? "<Unknown>" : def.alias;
			return new EventRow(time, indicatorAlias, indicatorName, null, indicatorPoint.price, Double.NaN, "");
		}

		/**
		 * Stop orders and triggered stop-limit orders show the stop price, and all other orders
		 * show the limit price. Size is the unfilled quantity, and no multiplier is applied.
		 */
		public static EventRow fromOrderUpdate(String alias, OrderUpdatedEvent orderUpdate,
				Function<String, Double> priceMultipliers) {
			OrderInfoUpdate update = orderUpdate.orderInfoUpdate;
			boolean useStopPrice = update.type == OrderType.STP
					|| (update.type == OrderType.STP_LMT && update.stopTriggered);
			double price = useStopPrice ? update.stopPrice : update.limitPrice;
			return new EventRow(orderUpdate.time, alias, EventType.ORDER.toString(), update.isBuy, price, update.unfilled, update.orderId + " " + update.status);
		}

		/**
		 * No side is given, so the column is blank; price and size are copied from the execution
		 * without scaling.
		 */
		public static EventRow fromOrderExecution(String alias, OrderExecutedEvent event, Function<String, Double> priceMultipliers) {
			ExecutionInfo exe = event.executionInfo;
			return new EventRow(event.time, alias, EventType.EXECUTION.toString(), null, exe.price, exe.size, "Order " + exe.orderId + ", execution " + exe.executionId);
		}
	}

	private final EventProvider eventSource;
	private final Function<String, Double> priceMultipliers;
	/**
	 * Pattern carries a literal placeholder for sub-millisecond digits, and the zone comes from
	 * the general settings.
	 */
	private final SimpleDateFormat dateFormat;
	/**
	 * Volatile because the Abort button writes it on the EDT while a worker thread reads it.
	 */
	private volatile boolean aborted;
	private JTable eventTable;
	private JPanel progressPanel;
	private JProgressBar progressBar;
	private JPanel truncatedPanel;
	private JScrollPane tableScrollPane;
	private JCheckBox onlyAliasCheckBox;
	private JButton exportButton;
	private JButton abortButton;
	private JCheckBox nanosCheckBox;
	private JLabel rangeLabel;
	private JLabel countLabel;
	private JSeparator separator;

	public EventsListFrame(Frame owner, long startTime, long endTime, String alias, EventProvider eventSource,
			Function<String, Double> priceMultipliers) {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		this.startTime = startTime;
		this.endTime = endTime;
		this.alias = alias;
		this.eventSource = eventSource;
		this.priceMultipliers = priceMultipliers;

		// The quoted '%s' passes through SimpleDateFormat untouched, so formatTime can fill it
		// later with String.format.
		dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS'%s' zzz");
		TimeZone timeZone = SettingsManager.getInstance().getGeneralSettings().getTimeZoneSettings()
				.getDateTimeZone().toTimeZone();
		dateFormat.setTimeZone(timeZone);

		// Seven visible columns, with the trailing Double.MIN_VALUE entries as padding; only row
		// 2, the table, stretches vertically.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, 1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		onlyAliasCheckBox = new JCheckBox("Only " + alias);
		// Filtering happens during the fetch, so toggling it re-reads all events instead of
		// filtering the current model.
		onlyAliasCheckBox.addActionListener(e -> rebuildTable());

		nanosCheckBox = new JCheckBox("Show nanoseconds", true);
		// Time strings are baked into the rows, so switching nanoseconds needs both a new range
		// label and a full refetch.
		nanosCheckBox.addActionListener(e -> {
			setControlsEnabled(false);
			rangeLabel.setText(buildRangeText());
			rebuildTable();
		});

		GridBagConstraints gbc_nanosCheckBox = new GridBagConstraints();
		gbc_nanosCheckBox.insets = new Insets(5, 0, 5, 5);
		gbc_nanosCheckBox.gridx = 4;
		gbc_nanosCheckBox.gridy = 0;
		getContentPane().add(nanosCheckBox, gbc_nanosCheckBox);
		GridBagConstraints gbc_onlyAliasCheckBox = new GridBagConstraints();
		gbc_onlyAliasCheckBox.insets = new Insets(5, 0, 5, 5);
		gbc_onlyAliasCheckBox.gridx = 5;
		gbc_onlyAliasCheckBox.gridy = 0;
		getContentPane().add(onlyAliasCheckBox, gbc_onlyAliasCheckBox);

		rangeLabel = new JLabel(buildRangeText());
		GridBagConstraints gbc_rangeLabel = new GridBagConstraints();
		gbc_rangeLabel.anchor = GridBagConstraints.WEST;
		gbc_rangeLabel.gridwidth = 4;
		gbc_rangeLabel.insets = new Insets(5, 5, 5, 5);
		gbc_rangeLabel.gridx = 0;
		gbc_rangeLabel.gridy = 0;
		getContentPane().add(rangeLabel, gbc_rangeLabel);

		exportButton = new JButton("Export to CSV");
		exportButton.addActionListener(e -> exportCsv());
		GridBagConstraints gbc_exportButton = new GridBagConstraints();
		gbc_exportButton.insets = new Insets(5, 0, 5, 0);
		gbc_exportButton.gridx = 6;
		gbc_exportButton.gridy = 0;
		getContentPane().add(exportButton, gbc_exportButton);

		truncatedPanel = new JPanel();
		truncatedPanel.setVisible(false);
		GridBagConstraints gbc_truncatedPanel = new GridBagConstraints();
		gbc_truncatedPanel.gridwidth = 7;
		gbc_truncatedPanel.insets = new Insets(0, 0, 5, 0);
		gbc_truncatedPanel.fill = GridBagConstraints.BOTH;
		gbc_truncatedPanel.gridx = 0;
		gbc_truncatedPanel.gridy = 1;
		getContentPane().add(truncatedPanel, gbc_truncatedPanel);
		GridBagLayout gbl_truncatedPanel = new GridBagLayout();
		gbl_truncatedPanel.columnWidths = new int[] { 46, 0 };
		gbl_truncatedPanel.rowHeights = new int[] { 14, 0 };
		gbl_truncatedPanel.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gbl_truncatedPanel.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		truncatedPanel.setLayout(gbl_truncatedPanel);

		JLabel lblNotAllElements = new JLabel("There are more than " + MAX_ROWS
				+ " events in selection range - displaying only the first " + MAX_ROWS + ".\n"
				+ "Save to CSV to get full list.");
		GridBagConstraints gbc_lblNotAllElements = new GridBagConstraints();
		gbc_lblNotAllElements.gridx = 0;
		gbc_lblNotAllElements.gridy = 0;
		truncatedPanel.add(lblNotAllElements, gbc_lblNotAllElements);

		tableScrollPane = new JScrollPane();
		GridBagConstraints gbc_tableScrollPane = new GridBagConstraints();
		gbc_tableScrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_tableScrollPane.fill = GridBagConstraints.BOTH;
		gbc_tableScrollPane.gridwidth = 7;
		gbc_tableScrollPane.gridx = 0;
		gbc_tableScrollPane.gridy = 2;
		getContentPane().add(tableScrollPane, gbc_tableScrollPane);

		eventTable = new JTable();
		// An empty model gives sizeColumns real columns to size before the first rebuild finishes.
		eventTable.setModel(new DefaultTableModel(new Object[][] {}, COLUMN_NAMES));
		sizeColumns();
		tableScrollPane.setViewportView(eventTable);

		progressPanel = new JPanel();
		// Hidden until fetchEvents shows it in place of the count label.
		progressPanel.setVisible(false);
		separator = new JSeparator();
		separator.setBackground(Color.WHITE);
		GridBagConstraints gbc_separator = new GridBagConstraints();
		gbc_separator.gridwidth = 7;
		gbc_separator.fill = GridBagConstraints.BOTH;
		gbc_separator.gridx = 0;
		gbc_separator.gridy = 3;
		getContentPane().add(separator, gbc_separator);

		countLabel = new JLabel();
		GridBagConstraints gbc_countLabel = new GridBagConstraints();
		gbc_countLabel.insets = new Insets(0, 5, 5, 5);
		gbc_countLabel.gridx = 0;
		gbc_countLabel.gridy = 4;
		getContentPane().add(countLabel, gbc_countLabel);
		GridBagConstraints gbc_progressPanel = new GridBagConstraints();
		gbc_progressPanel.gridwidth = 6;
		gbc_progressPanel.fill = GridBagConstraints.BOTH;
		gbc_progressPanel.gridx = 1;
		gbc_progressPanel.gridy = 4;
		getContentPane().add(progressPanel, gbc_progressPanel);
		GridBagLayout gbl_progressPanel = new GridBagLayout();
		gbl_progressPanel.columnWidths = new int[] { 146, 0, 0 };
		gbl_progressPanel.rowHeights = new int[] { 14, 0 };
		gbl_progressPanel.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
		gbl_progressPanel.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		progressPanel.setLayout(gbl_progressPanel);

		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		// Progress is measured in thousandths of the chunk count.
		progressBar.setMaximum(1000);
		GridBagConstraints gbc_progressBar = new GridBagConstraints();
		gbc_progressBar.insets = new Insets(0, 0, 0, 5);
		gbc_progressBar.fill = GridBagConstraints.BOTH;
		gbc_progressBar.gridx = 0;
		gbc_progressBar.gridy = 0;
		progressPanel.add(progressBar, gbc_progressBar);

		abortButton = new JButton("Abort");
		// Only raises the flag, so the chunk being read finishes before the loop stops.
		abortButton.addActionListener(l -> {
			abortButton.setEnabled(false);
			aborted = true;
		});
		GridBagConstraints gbc_abortButton = new GridBagConstraints();
		gbc_abortButton.gridx = 1;
		gbc_abortButton.gridy = 0;
		progressPanel.add(abortButton, gbc_abortButton);
		setSize(1400, 400);
		setLocationRelativeTo(owner);

		// The first load starts a background fetch as soon as the frame is built.
		rebuildTable();
	}

	private void sizeColumns() {
		// Setting a new model rebuilds the columns, so this runs after every setModel. The time
		// column gets 50 extra pixels when nanoseconds are shown.
		eventTable.getColumnModel().getColumn(0).setPreferredWidth(230 + (nanosCheckBox.isSelected() ? 50 : 0));
		eventTable.getColumnModel().getColumn(1).setPreferredWidth(200);
		eventTable.getColumnModel().getColumn(2).setPreferredWidth(150);
		eventTable.getColumnModel().getColumn(3).setPreferredWidth(40);
		eventTable.getColumnModel().getColumn(4).setPreferredWidth(170);
		eventTable.getColumnModel().getColumn(5).setPreferredWidth(60);
		// cap every column except the last (details) at 500 pixels
		for (int i = 0; i < eventTable.getColumnCount() - 1; i++) {
			eventTable.getColumnModel().getColumn(i).setMaxWidth(500);
		}
	}

	private String buildRangeText() {
		// Reads checkbox state, so it must run on the EDT.
		Utils.checkEdt();
		boolean nanos = nanosCheckBox.isSelected();
		return "Data from " + formatTime(startTime, nanos) + " to " + formatTime(endTime, nanos);
	}

	private String formatTime(long time, boolean showNanos) {
		// Example: time 1,700,000,000,123,456,789 gives Date millis ending in .123 and remainder
		// 456789, rendered as ".123456789".
		String formatted = dateFormat.format(new Date(time / 1000000));
		// SimpleDateFormat cannot format nanoseconds, so the pattern leaves a literal %s
		// that String.format fills with the digits below the millisecond
		String nanos = showNanos ? String.format("%06d", time % (1000000)) : "";
		return String.format(formatted, nanos);
	}

	private void exportCsv() {
		Utils.checkEdt();
		// The dialog is modal; getFile returns null when the user cancels.
		FileDialog dialog = new FileDialog(this, "Export events...", FileDialog.SAVE);
		dialog.setDirectory(AppPaths.defaultDirectory);
		dialog.setFile(Utils.CharEscaper.escape(alias) + "-events" + ".csv");
		dialog.setVisible(true);

		String selectedFile = dialog.getFile();

		if (selectedFile != null) {
			boolean saveToSelectedFile = true;

			// Appends ".csv" when it is missing. Overwrite is confirmed here only when that
			// appending changed the name; a chosen name that already ends in .csv is written
			// without asking.
			boolean hasExtension = selectedFile.endsWith(".csv");
			if (!hasExtension) {
				selectedFile = selectedFile + ".csv";
			}

			File file = new File(dialog.getDirectory(), selectedFile);
			if (!hasExtension && file.exists() && file.isFile()) {
				saveToSelectedFile = Utils.showOptionDialog(this,
						"File already exists", "File already exists. Do you want overrwite?", JOptionPane.QUESTION_MESSAGE,
						JOptionPane.YES_NO_OPTION, new DialogChoice[] { DialogChoice.YES, DialogChoice.NO },
						DialogChoice.YES) == DialogChoice.YES;
			}

			if (saveToSelectedFile) {
				writeCsvFile(file);
			}
		}
	}

	private void writeCsvFile(File file) {
		setControlsEnabled(false);
		// Checkbox and filter state is captured here on the EDT, because buildFilter checks the
		// thread and the worker cannot.
		boolean withNanos = nanosCheckBox.isSelected();
		Predicate<EventRow> filter = buildFilter();

		// Export runs off the EDT without the row limit. On success fetchEvents re-enables the
		// controls; on failure the catch block does.
		new Thread(() -> {
			// The writer is closed when fetchEvents returns, whether it finished every chunk or
			// was aborted.
			try (Writer writer = Files.newBufferedWriter(file.toPath())) {
				CsvWriter csvWriter = new CsvWriter(writer, new CsvWriterSettings());
				csvWriter.writeHeaders(COLUMN_NAMES_WITH_NANOS);

				// strictLimit is false, so every matching event is written and the counter is
				// never incremented.
				fetchEvents(false, filter,
						e -> csvWriter.writeRow(formatTime(e.time, withNanos), e.alias == null ? "" : e.alias,
								e.source == null ? "" : e.source, e.buy == null ? "" : e.buy ? "B" : "S",
								formatPrice(e.price), formatPrice(e.size), e.details, e.time));
			} catch (IOException | RuntimeException e) {
				Log.error("Failed to export to CSV", e);
				SwingUtilities.invokeLater(() -> {
					JOptionPane.showMessageDialog(this,
							"Export to file failed.\nDo you have access to selected path? Is there enough free space?",
							"IO error", JOptionPane.WARNING_MESSAGE);
					progressPanel.setVisible(false);
					countLabel.setVisible(true);
					setControlsEnabled(true);
				});
			}
		}, "Events list CSV export").start();
	}

	/**
	 * Invoked from the EDT: it disables the controls, captures settings, and hands the fetch to a
	 * worker thread.
	 */
	private void rebuildTable() {
		setControlsEnabled(false);
		boolean withNanos = nanosCheckBox.isSelected();
		Predicate<EventRow> filter = buildFilter();

		new Thread(() -> {
			ArrayList<Object[]> rows = new ArrayList<>();
			// False when more than MAX_ROWS matching events were seen, which shows the notice
			// above the table.
			boolean notTruncated = fetchEvents(true, filter,
					e -> rows.add(new Object[] { formatTime(e.time, withNanos), e.alias == null ? "" : e.alias,
							e.source == null ? "" : e.source, e.buy == null ? "" : e.buy ? "B" : "S",
							formatPrice(e.price), formatPrice(e.size), e.details }));

			SwingUtilities.invokeLater(() -> truncatedPanel.setVisible(!notTruncated));

			// Built on the worker and installed on the EDT; cells are read-only.
			DefaultTableModel tableModel = new DefaultTableModel(rows.toArray(new Object[][] {}), COLUMN_NAMES) {
				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};

			// Describes the whole requested range, not the span of the rows shown.
			String filteredArrangeDurationText = formatDuration(startTime, endTime);

			SwingUtilities.invokeLater(() -> {
				eventTable.setModel(tableModel);
				sizeColumns();
				countLabel.setText("Events count: " + rows.size() + " (within " + filteredArrangeDurationText + ")");
			});
		}, "Events list rebuild").start();
	}

	/**
	 * Uses the largest unit the span strictly exceeds. For example, 90 s is 9.0e10 ns, above one
	 * minute, giving "~1.50 min"; exactly one hour gives "~60.00 min". Math.abs makes argument
	 * order irrelevant.
	 */
	public static String formatDuration(long start, long end) {
		long timeSpanAsNanos = Math.abs(end - start);
		String filteredArrangeDurationText;
		if (timeSpanAsNanos > TimeUnit.HOURS.toNanos(1)) {
			filteredArrangeDurationText = String.format("~%.2f h", timeSpanAsNanos * 1d / TimeUnit.HOURS.toNanos(1));
		} else if (timeSpanAsNanos > TimeUnit.MINUTES.toNanos(1)) {
			filteredArrangeDurationText = String.format("~%.2f min",
					timeSpanAsNanos * 1d / TimeUnit.MINUTES.toNanos(1));
		} else if (timeSpanAsNanos > TimeUnit.SECONDS.toNanos(1)) {
			filteredArrangeDurationText = String.format("~%.2f s", timeSpanAsNanos * 1d / TimeUnit.SECONDS.toNanos(1));
		} else if (timeSpanAsNanos > TimeUnit.MILLISECONDS.toNanos(1)) {
			filteredArrangeDurationText = String.format("~%.2f ms",
					timeSpanAsNanos * 1d / TimeUnit.MILLISECONDS.toNanos(1));
		} else if (timeSpanAsNanos > TimeUnit.MICROSECONDS.toNanos(1)) {
			filteredArrangeDurationText = String.format("~%.2f us",
					timeSpanAsNanos * 1d / TimeUnit.MICROSECONDS.toNanos(1));
		} else {
			filteredArrangeDurationText = timeSpanAsNanos + "ns";
		}
		return filteredArrangeDurationText;
	}

	private Predicate<EventRow> buildFilter() {
		Utils.checkEdt();
		boolean onlyOneAlias = onlyAliasCheckBox.isSelected();
		// Unchecked, every row passes; checked, only rows whose alias equals the frame's alias
		// pass, so rows with a null alias are dropped.
		return (EventRow row) -> !onlyOneAlias || alias.equals(row.alias);
	}

	/**
	 * A null or NaN value, such as an indicator's size, prints as an empty cell.
	 */
	private String formatPrice(Double p) {
		if (p == null || Double.isNaN(p)) {
			return "";
		} else {
			return Utils.formatNumber(p);
		}
	}

	/**
	 * Runs on a worker thread and returns false only when strictLimit is on and the limit was
	 * exceeded. It resets aborted so an earlier abort does not cancel this fetch.
	 */
	private boolean fetchEvents(boolean strictLimit, Predicate<EventRow> filter, Consumer<EventRow> eventHandler) {
		aborted = false;

		// counts found events while the row limit is enforced
		AtomicLong counter = new AtomicLong();

		SwingUtilities.invokeLater(() -> {
			progressPanel.setVisible(true);
			countLabel.setVisible(false);
			abortButton.setEnabled(true);
			progressBar.setValue(0);
		});

		// Ceiling division: for a 5-minute range with 2-minute chunks, (5 + 2 − 1) / 2 = 3. An
		// empty range gives 0, so nothing is fetched.
		long chunksCount = (endTime - startTime + CHUNK_NANOS - 1) / CHUNK_NANOS;

		for (long chunkNumber = 0; chunkNumber < chunksCount && !aborted && counter.get() <= MAX_ROWS; chunkNumber++) {
			long chunkStart = startTime + chunkNumber * CHUNK_NANOS;
			// The last chunk is clipped to endTime.
			long chunkFinish = Math.min(startTime + (chunkNumber + 1) * CHUNK_NANOS, endTime);

			eventsStream(eventSource, filter, priceMultipliers, chunkStart, chunkFinish).forEach(r -> {
				if (!strictLimit
						|| counter.incrementAndGet() <= MAX_ROWS) {
					eventHandler.accept(r);
				}
			});

			// Progress is taken before the increment, so three chunks report 0, 333 and 666; the
			// panel is then hidden.
			long capturedChunk = chunkNumber; // capture loop variable
			SwingUtilities
					.invokeLater(() -> progressBar.setValue((int) (capturedChunk * progressBar.getMaximum() / chunksCount)));
		}

		// Always reached, even after an abort, so the controls are re-enabled and the count label
		// returns.
		SwingUtilities.invokeLater(() -> {
			progressPanel.setVisible(false);
			countLabel.setVisible(true);
			setControlsEnabled(true);
		});

		return !strictLimit || counter.get() <= MAX_ROWS;
	}

	/**
	 * Requests one chunk sorted and maps each known event type to an EventRow. Unrecognized value
	 * names and other event types become null and are removed before the caller's filter runs.
	 */
	public static Stream<EventRow> eventsStream(EventProvider eventSource, Predicate<EventRow> filter, Function<String, Double> priceMultipliers, long chunkStart, long chunkFinish) {
		return eventSource.getEvents(chunkStart, chunkFinish, true).stream()
				.map(aliasedEvent -> {
					Event event = aliasedEvent.event;
					if (event instanceof ValueEvent) {
						StorageEntry value = ((ValueEvent) event).value;
						String name = value.name;
						byte[] data = value.getData();
						// TextData carries a serialized row, and the four UserIndicatorPoint names
						// carry indicator points.
						if ("TextData".equals(name)) {
							return EventRow.fromBytes(event.time, data);
						} else if ("UserIndicatorPoint".equals(name) || "UserIndicatorPoint.1".equals(name)
								|| "UserIndicatorPoint.2".equals(name) || "UserIndicatorPoint.3".equals(name)) {
							return EventRow.fromIndicator(event.time, name, data);
						}
					} else if (event instanceof DepthEvent) {
						DepthEvent e = (DepthEvent) event;
						return EventRow.fromDepth(aliasedEvent.alias, e, priceMultipliers);
					} else if (event instanceof TradeEvent) {
						TradeEvent e = (TradeEvent) event;
						return EventRow.fromTrade(aliasedEvent.alias, e, priceMultipliers);
					} else if (event instanceof OrderUpdatedEvent) {
						OrderUpdatedEvent orderUpdate = (OrderUpdatedEvent) event;
						return EventRow.fromOrderUpdate(aliasedEvent.alias, orderUpdate, priceMultipliers);
					} else if (event instanceof OrderExecutedEvent) {
						OrderExecutedEvent orderExecution = (OrderExecutedEvent) event;
						return EventRow.fromOrderExecution(aliasedEvent.alias, orderExecution, priceMultipliers);
					}

					return null; // do not process other events
				})
				.filter(d -> d != null)
				.filter(filter);
	}

	/**
	 * EDT-only. The Abort button is not included, because fetchEvents enables it separately.
	 */
	private void setControlsEnabled(boolean enabled) {
		Utils.checkEdt();
		nanosCheckBox.setEnabled(enabled);
		onlyAliasCheckBox.setEnabled(enabled);
		exportButton.setEnabled(enabled);
	}
}
