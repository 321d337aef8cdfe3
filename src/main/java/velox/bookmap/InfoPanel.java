/*
 * Builds the bottom status strip of the chart window. The left side holds an icon label for cursor
 * info. The right side is a grid-bag row of optional provider branding, the provider summary,
 * data/trading status and an optional recording indicator, each taking the next free column.
 * getInfoAt turns a cursor point into a BottomInfoText by sampling book state at that column and
 * row, snapping to the nearest trade circle within reach and updating the trade highlight. setInfo
 * then shows that text and hides the branding when the strip is too narrow, and setProviders
 * forwards provider statuses to the summary panel.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.apache.commons.lang3.math.NumberUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.ProviderType;

/**
 * Panel displayed at the bottom of the window that shows information about the
 * point under the cursor, data and trading modes and provider branding.
 */
public class InfoPanel extends JPanel {

    /**
     * Class used to transfer time-related information used by {@link InfoPanel} to
     * properly show time in info panel
     */
    public static class TimeInfo {
	public final long startTime, endTime;

	public final TimeZone zone;

	/**
	 * Stores the values as given with no validation.
	 */
	public TimeInfo(final long startTime, final long endTime, final TimeZone zone) {
	    this.startTime = startTime;
	    this.endTime = endTime;
	    this.zone = zone;
	}

    }

    /**
     * Configured in the constructor with 0 to 8 fraction digits and no grouping, so getInfoAt can
     * rewrite numeric price strings; for example 1234.5 becomes "1234.5", not "1,234.5".
     */
    private DecimalFormat decimalFormat = new DecimalFormat();

    private final IconLabel infoLabel;

    private final StatusBar statusLabels = new StatusBar();

    /**
     * Placed in the row only when VersionInfo.enabled is set at construction, but setProviders
     * updates it in either case.
     */
    private final ProviderSummaryPanel separator = new ProviderSummaryPanel();

    /**
     * Stays null unless the provider type has branding and the branding panel was created; setInfo
     * and isWideEnough check for null before using it.
     */
    private JPanel providerPanel = null;

    /**
     * Null unless VersionInfo.enabled and recording is allowed or available; isWideEnough treats
     * null as zero width.
     */
    private RecordingIndicator extraLabel;

    /**
     * Passed into every BottomInfoText built by getInfoAt.
     */
    private double tickSize;

    /**
     * Constructs new info panel
     * 
     * @param isRealData
     *            true if data is live and false otherwise
     * @param isRealTrading
     *            true if trading is real and false otherwise
     */
    public InfoPanel(boolean isRealData, boolean isRealTrading, boolean isDiffAlgoOn, RecordingIndicator.RecordingHost accm, String providerName,
	    ProviderType providerType, double tickSize) {
	this.tickSize = tickSize;

	// A stored setting of "1" forces both labels to Live/Real whatever the arguments say; any
	// other value, or no value, leaves the arguments unchanged.
	isRealData |= "1".equals(SettingsStore.getSetting("display_live_real"));
	isRealTrading |= "1".equals(SettingsStore.getSetting("display_live_real"));

	statusLabels.dataLabel.setText("Data: " + (isRealData ? "Live" : "Replayed"));
	statusLabels.tradingLabel.setText("Trading: " + (isRealTrading ? "Real" : "Simulated") + "  ");

	// The left inset comes from the UI defaults; UIDefaults.getInt yields 0 when the key holds no
	// Integer.
	setBorder(BorderFactory.createEmptyBorder(1, UIManager.getDefaults().getInt("bookmap.INFO_PANEL_LEFT_OFFSET"), 0, 0));
	ImageIcon icon = null;
	// A failed icon load is only logged, so the label is built with a null icon and construction
	// goes on.
	try {
	    icon = new ImageIcon(IconLoader.load("resources/icons/get_info_16.png"));
	} catch (Exception e1) {
	    Log.info("can't load orders icons", e1);
	}
	infoLabel = new IconLabel(icon);

	setLayout(new BorderLayout());
	add(infoLabel, BorderLayout.WEST);

	JPanel tp = new JPanel(new GridBagLayout());
	// Each optional component takes the next column and advances this counter, so columns stay
	// contiguous whichever parts are present; with no branding and VersionInfo disabled, the
	// status labels land in column 0.
	int currGridX = 0;

	boolean rithmicBranding = providerType == ProviderType.RITHMIC;
	boolean dxFeedBranding = providerType.isDxFeed();

	// Any failure while creating or styling the branding is logged, and the row is built without
	// it.
	if ((rithmicBranding || dxFeedBranding)) {
	    try {
		if (rithmicBranding) {
		    providerPanel = createRithmicPanel();
		} else if (dxFeedBranding) {
		    providerPanel = createDevexpertsPanel();
		}

		providerPanel.setBackground(ColorManager.getInstance().getColor("bookmap.TRANSPARENT"));
		providerPanel.setOpaque(false);

		GridBagConstraints c = new GridBagConstraints();
		// The 50-pixel right inset keeps the branding apart from the next component.
		c.insets = new Insets(0, 0, 0, 50);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.gridwidth = 1;
		c.gridx = currGridX;
		c.gridy = 0;
		currGridX++;
		tp.add(providerPanel, c);
	    } catch (Exception e1) {
		Log.info("can't load orders icons", e1);
	    }
	}

	if (VersionInfo.enabled) {
	    GridBagConstraints c = new GridBagConstraints();
	    c.insets = new Insets(0, 0, 0, 0);
	    c.fill = GridBagConstraints.HORIZONTAL;
	    // Zero weight keeps the summary at its preferred width while weighted neighbours share the
	    // extra space.
	    c.weightx = 0;
	    c.gridwidth = 1;
	    c.gridx = currGridX;
	    c.gridy = 0;
	    tp.add(separator, c);
	    currGridX++;
	}

	GridBagConstraints constraints = new GridBagConstraints();
	constraints.insets = new Insets(0, 0, 0, 0);
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 1;
	constraints.gridwidth = 1;
	constraints.gridx = currGridX;
	constraints.gridy = 0;
	currGridX++;

	tp.add(statusLabels, constraints);

	if (VersionInfo.enabled) {
	    if (FeatureFlags.allowRecording || FeatureFlags.recordingAvailable) {
		// The same 17 is used as the panel's preferred height below.
		extraLabel = new RecordingIndicator(accm, 17, providerName);

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 10, 0, 0);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.gridwidth = 1;
		c.gridx = currGridX;
		c.gridy = 0;
		currGridX++;
		tp.add(extraLabel, c);
	    }
	}
	// The whole right-hand row sits in EAST, leaving WEST to the info label.
	add(tp, BorderLayout.EAST);

	decimalFormat.setMinimumFractionDigits(0);
	decimalFormat.setMaximumFractionDigits(8);
	decimalFormat.setGroupingUsed(false);

	// Pins the height at 17 pixels and keeps the current preferred width; getMaximumSize later
	// lifts the width limit.
	setPreferredSize(new Dimension(getPreferredSize().width, 17));
	Color bgColor = ColorManager.getInstance().getColor("bookmap.info_panel.background");
	setBackground(bgColor);
	statusLabels.setBackground(bgColor);
	tp.setBackground(bgColor);
    }

    /**
     * Puts a logo scaled to 267x16 on the left and an unscaled second image on the right; an
     * IOException from loading reaches the constructor's catch, which leaves providerPanel null.
     */
    private JPanel createRithmicPanel() throws IOException {
	JPanel rithmicPanel = new JPanel(new BorderLayout(5, 0));
	Image logoImage = new ImageIcon(IconLoader.load("resources/icons/rithmic-logo-white.png")).getImage().getScaledInstance(267, 16,
		Image.SCALE_SMOOTH);

	ImageIcon logoIcon = new ImageIcon(logoImage);
	rithmicPanel.add(new JLabel(logoIcon), BorderLayout.WEST);

	Image poweredByImage = new ImageIcon(IconLoader.load("resources/icons/powered-by-omne.png")).getImage();

	ImageIcon poweredByIcon = new ImageIcon(poweredByImage);
	rithmicPanel.add(new JLabel(poweredByIcon), BorderLayout.EAST);

	return rithmicPanel;
    }

    /**
     * Builds a flat button that opens the provider's site in the default browser. The zero content
     * margin is written into the look-and-feel defaults table, and that table is then passed as
     * the button's Nimbus overrides.
     */
    private JPanel createDevexpertsPanel() {
	JPanel devexpertsPanel = new JPanel(new GridLayout());

	JButton button = new JButton("Powered by Devexperts");
	button.setContentAreaFilled(false);

	UIDefaults defaults = UIManager.getLookAndFeelDefaults();
	defaults.put("Button.contentMargins", new Insets(0, 0, 0, 0));
	button.putClientProperty("Nimbus.Overrides.InheritDefaults", Boolean.TRUE);
	button.putClientProperty("Nimbus.Overrides", defaults);
	button.setFont(BookmapUiDefaults.baseFont.deriveFont(12f));

	button.addActionListener(new ActionListener() {

	    @Override
	    public void actionPerformed(ActionEvent actionEvent) {
		String uri = "www.devexperts.com";
		if (!uri.startsWith("http"))
		    uri = "http://" + uri;
		try {
		    Desktop.getDesktop().browse(URI.create(uri));
		} catch (IOException ex) {
		    Log.error("can't open URL: " + uri, ex);
		}
	    }
	});
	devexpertsPanel.add(button);

	return devexpertsPanel;
    }

    /** Enough space to display the label without covering it with indicator */
    private boolean isWideEnough() {
	// Sums the current widths of the branding, status and info components, then adds the indicator
	// width and a 150-pixel reserve. For example, with widths 300+400+100, an indicator of 40 and
	// a panel width of 1000, 990 < 1000 gives true.
	int otherComp = 0;
	otherComp += (providerPanel == null) ? 0 : providerPanel.getWidth();
	otherComp += (statusLabels == null) ? 0 : statusLabels.getWidth();
	otherComp += (infoLabel == null) ? 0 : infoLabel.getWidth();

	int indicatorWidth = (extraLabel == null) ? 0 : extraLabel.getWidth();
	final int reservedSpace = 150;
	return (getWidth() > otherComp + indicatorWidth + reservedSpace);
    }

    /**
     * Sets string of bottom info panel to info
     * 
     * @param info
     *            string to set to info panel
     */
    public void setInfo(BottomInfoText info) {
	String label = "";

	// A null info shows empty text, which always brings the branding back; non-empty text keeps
	// the branding only when isWideEnough holds.
	if (info != null) {
	    label = info.toString();
	}
	infoLabel.setText(label);
	if (providerPanel != null) {
	    if (label == null || label.equals("")) {
		// return branding panel
		providerPanel.setVisible(true);
	    } else {
		providerPanel.setVisible(isWideEnough());
	    }
	}
    }

    /**
     * Computes bid, ask and price at given point on the chart and finds the
     * nearest trade circle to that point, taking its price and volume. Also
     * changes highlight of the trade circles.
     * 
     * @param point
     *            the point on shown chart to compute info
     * @param chart
     *            the chart used to format prices
     * @param heatmapRows
     *            the rows of the heatmap
     * @param trades
     *            the trades data displayed on the chart
     * @param bookSampler
     *            the sampled book data
     * @param timeZone
     *            the time zone used to show time
     * @param orderSelection
     *            the current order selection
     * @param lineText
     *            additional lines of text
     * @return info at given point or null if there is none
     */
    public BottomInfoText getInfoAt(Point point, BookMapChart chart, HeatmapRows heatmapRows, VolumeRenderer trades, BookSampler bookSampler,
	    TimeZone timeZone, BookMapChart.OrderSelection orderSelection, List<String> lineText) {
	// Any exception is logged and null is returned, so callers see a failure the same as "no info
	// here".
	try {
	    TradeCirclesApi visibleTrades = trades.getChart();
	    BookMapChart.ChartSnapshot snap = null;
	    int highlightPos = -1;
	    boolean circleFound = false;
	    int xPos = point.x;
	    int yPos = 0;
	    int nearestX = 0;
	    // A snapshot is built only for points inside the heatmap width, at or before the current
	    // sampled index, and on a valid depth row; otherwise snap stays null and the highlight is
	    // set to -1.
	    if (xPos >= 0 && xPos < chart.getHeatmapWidth()) {
		if (bookSampler != null) {
		    int row = heatmapRows.rowAtY(point.y);
		    if (xPos <= bookSampler.currentIndex && 0 <= row && row < bookSampler.depthLevels) {
			double bidPrice = Double.NaN;
			int bid = 0;
			VolumeRenderer.CircleState _circleSizeProvider = trades.getCurrentCircleState();
			int minDistance = Integer.MAX_VALUE;
			int minSize = Integer.MAX_VALUE;
			// just extends search bounds - in case if circles are
			// large
			final int xHalfSize = 125;
			// The search window is 126 pixels each side, clamped to [0, currentIndex]; for
			// example, xPos 300 with currentIndex 350 scans 174..350, and xPos 10 scans from 0.
			int fromX = Math.max(0, xPos - xHalfSize - 1);
			int toX = Math.min(xPos + xHalfSize + 1, bookSampler.currentIndex);
			int finishRow = row;
			for (int x = fromX; x <= toX; x++) {
			    final int volume = bookSampler.bidLevels.volumes[x];
			    // Columns with no volume, or volume below the minimum drawn volume, have no
			    // visible circle to hit.
			    if (volume == 0 || volume < _circleSizeProvider.minPixelVolume)
				continue;
			    int middleOfRow = heatmapRows.middleOfRow(bookSampler.priceToRow(bookSampler.bidLevels.averages[x]));
			    double orderHeightInPixels = 20;
			    // The radius is at least 10 pixels (half of 20), so small circles stay easy to
			    // hover.
			    final double circleRadius = Math.max(trades.computeCircleSize(volume, _circleSizeProvider) / 2.0, orderHeightInPixels / 2.0);
			    double distance = Math.sqrt(Math.pow(point.x - x, 2) + Math.pow(point.y - middleOfRow, 2));
			    // A candidate must contain the point and be no larger than the best so far, and it
			    // must also be no farther away. For example, after circle A (radius 30, distance
			    // 5), circle B (radius 12, distance 8) is rejected because 8 > 5.
			    if (distance <= circleRadius && circleRadius <= minSize) {
				// we need to have smaller parts in front
				if (distance <= minDistance) {
				    circleFound = true;
				    minDistance = (int) distance;
				    minSize = (int) circleRadius;
				    nearestX = x;
				    finishRow = heatmapRows.rowAtY(middleOfRow);
				    yPos = middleOfRow;
				}
			    }
			}

			// When a circle is hit, the column and row snap to it, so the snapshot describes the
			// circle rather than the raw cursor.
			if (circleFound) {
			    bid = bookSampler.bidLevels.volumes[nearestX];
			    bidPrice = bookSampler.bidLevels.averages[nearestX];
			    highlightPos = nearestX;
			    xPos = nearestX;
			    row = finishRow;
			}

			if (bid != 0) {
			    // Rounds to 7 decimal places to strip floating noise. This runs only when a circle
			    // was hit; otherwise bid is 0 and bidPrice stays NaN.
			    bidPrice = 1e-7 * Math.round(1e7 * bidPrice);
			}

			snap = new BookMapChart.ChartSnapshot(bookSampler.toTime(xPos), bookSampler.sampleInterval, timeZone);

			// Both best-price arrays hold tick indices, scaled here by tickSize; the row price
			// counts rows below referenceIndex.
			double midPriceUnrounded = bookSampler.tickSize * bookSampler.bestPrices.firsts[xPos];
			double visibleSpreadUnrounded = bookSampler.tickSize * bookSampler.bestPrices.seconds[xPos];
			double priceUnrounded = bookSampler.tickSize * (bookSampler.referenceIndex - row);

			String mode;
			// Integer.MAX_VALUE marks a missing entry in the best-price arrays. For example, with
			// tickSize 0.25, firsts 400 (100.0) and seconds 404 (101.0), a row price of 100.5
			// matches no branch and gives SPREAD.
			if (midPriceUnrounded >= visibleSpreadUnrounded && priceUnrounded <= midPriceUnrounded && priceUnrounded >= visibleSpreadUnrounded) {
			    mode = "CROSS";
			} else if (priceUnrounded <= midPriceUnrounded && bookSampler.bestPrices.firsts[xPos] != Integer.MAX_VALUE) {
			    mode = "BID";
			} else if (priceUnrounded >= visibleSpreadUnrounded && bookSampler.bestPrices.seconds[xPos] != Integer.MAX_VALUE) {
			    mode = "ASK";
			} else {
			    mode = "SPREAD";
			}

			snap.label = mode;

			snap.bidPriceText = chart.formatPrice(midPriceUnrounded);
			snap.askPriceText = chart.formatPrice(visibleSpreadUnrounded);
			snap.volumePrice = chart.formatPrice(priceUnrounded);
			snap.comments = orderSelection.getLabels();
			snap.volume = bookSampler.getRow(xPos, BookSampler.ForceMode.DEFAULT, BookSampler.ForceMode.DEFAULT, true)[row];
			snap.approximate = bookSampler.depthCache.hasAggregator();
			// If the chart's format parses as a number, it is replaced by the decimalFormat
			// output. Otherwise a fractional part above 0.1 is appended; for example, bidPrice
			// 401.5 gives fraction 0.5, whose "0.5".substring(1,3) is ".5", producing "...+.5". A
			// NaN fraction (no circle) appends nothing.
			snap.price = chart.formatPrice(bookSampler.tickSize * bidPrice);
			if (NumberUtils.isNumber(snap.price)) {
			    snap.price = decimalFormat.format(bookSampler.tickSize * bidPrice);
			} else {
			    Double fraction = bidPrice % 1;
			    if (!fraction.isNaN() && fraction != 0 && fraction > 0.1) {
				snap.price = snap.price + "+" + fraction.toString().substring(1, 3);
			    }
			}
			snap.size = bid;
		    }
		}
	    }
	    // Runs on every call, including misses, where -1 is passed.
	    visibleTrades.setHighlightByX(highlightPos);
	    BottomInfoText bottomText = snap == null ? null : new BottomInfoText(snap, tickSize, lineText);
	    // A position is set only after snapping to a circle, so the text anchors at the circle's
	    // centre.
	    if (bottomText != null && circleFound) {
		bottomText = bottomText.setPosition(xPos, yPos);
	    }
	    return bottomText;
	} catch (Exception e) {
	    Log.info("", e);
	}
	return null;
    }

    @Override
    public Dimension getMaximumSize() {
	// Keeps the preferred height but allows any width.
	Dimension result = getPreferredSize();
	result.width = Integer.MAX_VALUE;
	return result;
    }

    /** Refresh provider statuses in information panel */
    public void setProviders(final SortedMap<ProviderType, MultiplatformLiveChart.ProviderStatus> providers) {
	// The summary is on screen only if VersionInfo.enabled was set when this panel was built.
	separator.setSummary(providers);
    }
}
