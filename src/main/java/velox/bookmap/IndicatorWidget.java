/*
 * Base class for bottom-panel widgets that show one indicator value; subclasses supply
 * buildContent and resize. The constructor copies names, display info, the colour scheme, the
 * formatter and initial bounds from the indicator message, then builds the labels, applies an
 * initial value, lays out and registers a colour listener. setValue may run off the EDT. It scales
 * primary-graph values, widens the automatic range, picks the foreground colour, and coalesces
 * repaints and label-text updates onto the EDT using flags under separate locks. Forced min/max
 * bounds and setValueRange override the automatic range, and updateRange re-centres it for
 * symmetric display.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;
import velox.api.layer1.layers.strategies.interfaces.WidgetRangeConsumer;
import velox.api.layer1.messages.indicators.IndicatorColorScheme.ColorDescription;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;
import velox.api.layer1.messages.indicators.ValuesFormatter;
import velox.api.layer1.messages.indicators.WidgetDisplayInfo;
import velox.api.layer1.messages.indicators.WidgetDisplayInfo.Type;
import velox.colors.ColorsChangedListener;
import velox.common.Utils;
import velox.config.beans.BookmapBottomPanelSettings;
import velox.config.beans.BookmapBottomPanelSettings.WidgetType;

public abstract class IndicatorWidget extends JPanel implements WidgetRangeConsumer {

	public enum ResizeMode {
		PROPORTIONAL,
		KEEP_HEIGHT
	}

	public interface WidgetActionHandler {

		void moveRight(String fullName);

		void moveLeft(String fullName);

		void openSettings(String ownerClassName, String fullName);
	}

	protected final BookmapBottomPanelSettings.WidgetType widgetType;
	protected final double primaryScale;

	/**
	 * formatLock guards formattedValue. A non-null formattedValue means a label update is already
	 * queued on the EDT.
	 */
	protected Object formatLock = new Object();
	protected String formattedValue = null;
	/**
	 * repaintLock guards repaintScheduled, so that at most one repaint task is queued at a time.
	 */
	protected Object repaintLock = new Object();
	protected boolean repaintScheduled = false;

	/**
	 * NaN in forcedMin or forcedMax means that bound is not forced; NaN in minValue or maxValue
	 * means no bound is known yet.
	 */
	protected Double forcedMin = Double.NaN;
	protected Double forcedMax = Double.NaN;
	protected Double minValue = Double.NaN;
	protected Double maxValue = Double.NaN;
	protected double currentValue = Double.NaN;

	protected final WidgetModeSetter model;
	protected final String displayName;
	protected final String fullName;
	protected final BookmapBottomPanelSettings panelSettings;
	protected JLabel nameLabel;
	protected JLabel valueLabel;
	protected ColorManager colors = ColorManager.getInstance();

	protected int widgetWidth;
	protected int widgetHeight;
	protected int minHeight;
	protected int maxHeight;
	protected int minWidth;
	protected int maxWidth;

	protected Color backgroundColor = Color.BLACK;
	protected Color labelColor = Color.WHITE;

	protected final String alias;

	protected Color panelBackground = Utils.getUiColor("background");

	protected Layer1ApiUserMessageModifyIndicator indicator;
	protected WidgetDisplayInfo displayInfo;
	private ValuesFormatter valuesFormatter;
	private Map<String, ColorDescription> colorDescriptions = new HashMap<>();
	protected WidgetActionHandler actions;
	private final ColorsChangedListener colorsListener;
	protected boolean visible;
	/**
	 * Guards currentValue together with the min/max adjustments made in setValue.
	 */
	protected Object valueLock = new Object();

	public IndicatorWidget(
			WidgetActionHandler actions,
			WidgetModeSetter model,
			Layer1ApiUserMessageModifyIndicator indicator,
			BookmapBottomPanelSettings panelSettings,
			WidgetType widgetType,
			String alias, double primaryScale,
			Double initialValue) {

		this.actions = actions;
		this.model = model;
		this.indicator = indicator;
		this.panelSettings = panelSettings;
		this.widgetType = widgetType;
		this.alias = alias;
		this.primaryScale = primaryScale;

		fullName = indicator.fullName;
		// The user-facing name falls back to the full name when no user name is given.
		displayName = indicator.userName == null ? indicator.fullName : indicator.userName;

		displayInfo = indicator.widgetDisplayInfo;
		if (displayInfo == null) {
			displayInfo = new WidgetDisplayInfo(Type.DEFAULT, 0.0);
		}

		// Colour descriptions are indexed by name so updateForeground can resolve the name that
		// the scheme returns for a value.
		for (ColorDescription description : indicator.indicatorColorScheme.getColors()) {
			colorDescriptions.put(description.name, description);
		}

		this.valuesFormatter = indicator.indicatorDisplayLogic.valuesFormatter;

		if (indicator.boundsInfo != null) {
			if (indicator.boundsInfo.minValue != null) {
				this.minValue = indicator.boundsInfo.minValue;
			}
			if (indicator.boundsInfo.maxValue != null) {
				this.maxValue = indicator.boundsInfo.maxValue;
			}
		}

		this.nameLabel = new JLabel(displayName);
		this.nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.nameLabel.setVerticalAlignment(SwingConstants.CENTER);
		this.nameLabel.setFont(nameLabel.getFont().deriveFont(12f));

		valueLabel = new JLabel("");
		valueLabel.setHorizontalAlignment(SwingConstants.CENTER);
		valueLabel.setVerticalAlignment(SwingConstants.CENTER);
		valueLabel.setFont(valueLabel.getFont().deriveFont(Font.BOLD, 14));

		// Runs before buildContent and initLayout, so the value, range and colours are already set
		// when subclasses build their content.
		applyInitialValue(initialValue);

		buildContent();
		initLayout();

		this.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					IndicatorWidget.this.createContextMenu().show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		// The listener is kept in a final field so the same instance stays referenced for as long
		// as the widget exists.
		colorsListener = () -> updateColors();
		ColorManager.getInstance().addColorsListener(colorsListener);
	}

	/**
	 * Guarantees a number is shown. A null or NaN start value (NaN with no minimum bound also
	 * yields NaN) leaves currentValue NaN, so 0.0 is applied instead; with no bounds that makes
	 * both the minimum and maximum 0.
	 */
	private void applyInitialValue(Double value) {
		if (value != null) {
			setValue(value);
		}

		synchronized (valueLock) {
			// value is still NaN after attempt to set it => apply zero
			if (Double.isNaN(currentValue)) {
				setValue(0.0);
			}
		}
	}

	/**
	 * A new menu is built on every right-click, so the selected style reflects the current panel
	 * setting. Any non-empty extra items from the indicator go after a separator at the end.
	 */
	private JPopupMenu createContextMenu() {
		JPopupMenu popup = new JPopupMenu();

		JMenuItem mLeft = new JMenuItem("Move left");
		mLeft.addActionListener(e -> actions.moveLeft(fullName));

		JMenuItem mRight = new JMenuItem("Move right");
		mRight.addActionListener(e -> actions.moveRight(fullName));

		popup.add(mLeft);
		popup.add(mRight);
		popup.add(new JSeparator());

		JMenuItem mSettings = new JMenuItem("Settings");
		mSettings.addActionListener(e -> actions.openSettings(indicator.ownerClassName, indicator.fullName));
		popup.add(mSettings);

		JMenuItem[] extraItems = null;
		if (indicator.indicatorContextMenuInformation != null) {
			extraItems = indicator.indicatorContextMenuInformation.getWidgetContextMenuItems();
		}

		popup.addSeparator();
		JMenu modeSubMenu = new JMenu("Widgets style...");
		popup.add(modeSubMenu);

		ButtonGroup modeGroup = new ButtonGroup();
		JRadioButtonMenuItem modeCircleItem = new JRadioButtonMenuItem("Circles");
		JRadioButtonMenuItem modeVBarsItem = new JRadioButtonMenuItem("Vertical bars");
		JRadioButtonMenuItem modeHBarsItem = new JRadioButtonMenuItem("Horizontal bars");
		JRadioButtonMenuItem modeTextItem = new JRadioButtonMenuItem("Text");

		modeGroup.add(modeCircleItem);
		modeGroup.add(modeVBarsItem);
		modeGroup.add(modeHBarsItem);
		modeGroup.add(modeTextItem);
		modeSubMenu.add(modeCircleItem);
		modeSubMenu.add(modeVBarsItem);
		modeSubMenu.add(modeHBarsItem);
		modeSubMenu.add(modeTextItem);

		// Any mode other than circle or the two bar modes marks the Text item as selected.
		if (panelSettings.getWidgetsMode() == WidgetType.CIRCLE) {
			modeCircleItem.setSelected(true);
		} else if (panelSettings.getWidgetsMode() == WidgetType.VERTICAL_BAR) {
			modeVBarsItem.setSelected(true);
		} else if (panelSettings.getWidgetsMode() == WidgetType.HORIZONTAL_BAR) {
			modeHBarsItem.setSelected(true);
		} else {
			modeTextItem.setSelected(true);
		}

		modeCircleItem.addActionListener(e -> model.setWidgetMode(WidgetType.CIRCLE));
		modeVBarsItem.addActionListener(e -> model.setWidgetMode(WidgetType.VERTICAL_BAR));
		modeHBarsItem.addActionListener(e -> model.setWidgetMode(WidgetType.HORIZONTAL_BAR));
		modeTextItem.addActionListener(e -> model.setWidgetMode(WidgetType.TEXT));

		if (extraItems != null && extraItems.length > 0) {
			popup.addSeparator();
			for (JMenuItem item : extraItems) {
				popup.add(item);
			}
		}

		return popup;
	}

	/**
	 * A missing "Widget Background" colour falls back to white, and a repaint happens only when
	 * the colour actually changes.
	 */
	public void updateColors() {
		Color bgColor = colors.getColor("Widget Background");
		if (bgColor == null) {
			bgColor = Color.WHITE;
		}

		if (!backgroundColor.equals(bgColor)) {
			this.backgroundColor = bgColor;
			this.repaint();
		}

		updateForeground();

		panelBackground = Utils.getUiColor("background");
	}

	public abstract void buildContent();

	public void initLayout() {

		setLayout(null);

		this.add(valueLabel);
		this.add(nameLabel);

		updateColors();
	}

	@Override
	protected void paintComponent(Graphics g) {

		// Colours are re-read on every paint, before the panel background is applied and the
		// superclass paints.
		updateColors();

		this.setBackground(panelBackground);

		super.paintComponent(g);
	}

	public void setValue(Double newValue) {
		if (newValue == null) {
			return;
		}

		// Primary-graph values are multiplied by primaryScale before any comparison or formatting;
		// the range setters and updateRange scale their inputs the same way.
		if (indicator.graphType == Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY) {
			newValue *= primaryScale;
		}

		double scaledValue = newValue;

		double reportedValue = scaledValue;
		// A NaN input is reported as the current minimum, and the range is left unchanged.
		if (Double.isNaN(scaledValue)) {
			reportedValue = minValue;
		}

		boolean repaintRequired;
		synchronized (valueLock) {
			// The comparison is true whenever either side is NaN, so NaN values always request a
			// repaint.
			repaintRequired = currentValue != reportedValue;
			this.currentValue = reportedValue;

			if (!Double.isNaN(scaledValue) &&
					(Double.isNaN(this.minValue) ||
							currentValue < minValue ||
							!Double.isNaN(forcedMin) && forcedMin < minValue)) {
				// The automatic minimum gets headroom below the value: 5 gives 3.5 (5 × 0.7) and
				// -5 gives -6 (-5 × 1.2). A forced minimum blocks this, and updateRange then
				// restores the forced value.
				double newMinValue = currentValue < 0 ?
						currentValue * 1.2 :
						currentValue * 0.7;

				repaintRequired =
						repaintRequired || minValue != newMinValue;

				if (forcedMin.isNaN()) {
					this.minValue = newMinValue;
				}
				updateRange();
			}

			if (!Double.isNaN(scaledValue) &&
					(Double.isNaN(this.maxValue) ||
							currentValue > maxValue ||
							!Double.isNaN(forcedMax) && forcedMax > maxValue)) {

				// The automatic maximum mirrors this: 5 gives 6 and -5 gives -3.5. A value of 0
				// gives a range of exactly 0 to 0.
				double newMaxValue = currentValue > 0 ?
						currentValue * 1.2 :
						currentValue * 0.7;

				repaintRequired =
						repaintRequired || maxValue != newMaxValue;

				if (forcedMax.isNaN()) {
					this.maxValue = newMaxValue;
				}
				updateRange();
			}
		}

		updateForeground();

		if (repaintRequired) {
			scheduleRepaint();
		}

		boolean formattedValueUpdateRequired;
		synchronized (formatLock) {
			// Only the call that finds formattedValue null queues an EDT update. Later calls
			// before that update runs just overwrite the text, so the label shows the newest one
			// and the field is then reset to null.
			formattedValueUpdateRequired = formattedValue == null;

			// A non-null formatter result wins. Otherwise NaN shows as empty text and other values
			// are formatted by tick size using primaryScale.
			if (valuesFormatter != null && valuesFormatter.formatWidget(alias, scaledValue) != null) {
				formattedValue = valuesFormatter.formatWidget(alias, scaledValue);
			} else {
				if (Double.isNaN(scaledValue)) {
					formattedValue = "";
				} else {
					formattedValue = "" + Utils.formatByTickSize(scaledValue, primaryScale);
				}
			}

			if (formattedValueUpdateRequired) {
				Utils.runOnEdtSoon(() -> {
					synchronized (formatLock) {
						valueLabel.setText(formattedValue);
						formattedValue = null;
					}
				});
			}
		}

	}

	/**
	 * Same coalescing as the label text: the flag is cleared on the EDT just before repaint, so
	 * calls made after that point queue a new repaint.
	 */
	private void scheduleRepaint() {
		synchronized (repaintLock) {
			boolean repaintScheduleRequired = !repaintScheduled;
			if (repaintScheduleRequired) {
				repaintScheduled = true;

				Utils.runOnEdtSoon(() -> {
					synchronized (repaintLock) {
						repaintScheduled = false;

						repaint();
					}
				});
			}
		}
	}

	/**
	 * The scheme maps currentValue to a colour name. The colour comes from the indicator's colour
	 * interface when present, otherwise from the colour manager with white as the default. A
	 * repaint happens only when the RGB value changes, and the name label is always updated on the
	 * EDT.
	 */
	private void updateForeground() {
		ColorDescription colorDescription = null;
		synchronized (valueLock) {
			colorDescription = colorDescriptions.get(indicator.indicatorColorScheme.getColorFor(currentValue));
		}

		if (colorDescription != null) {
			Color foregroundColor = null;

			if (indicator.colorInterface != null) {
				foregroundColor = indicator.colorInterface.getColor(alias, colorDescription.name);
			} else {
				foregroundColor = colors.getColorOrDefault(colorDescription.name, Color.WHITE);
			}

			if (labelColor.getRGB() != foregroundColor.getRGB()) {
				labelColor = foregroundColor;
				this.repaint();
			}
		}

		SwingUtilities.invokeLater(() -> nameLabel.setForeground(labelColor));

	}

	public int getValueWidth() {
		return this.minHeight;
	}

	public int getValueHeight() {
		return this.maxHeight;
	}

	public int getLabelWidth() {
		return this.minWidth;
	}

	public int getLabelHeight() {
		return this.maxWidth;
	}

	public abstract void resize(int width, int height);

	/**
	 * Returns the default when the setting is absent or not an integer; the unparsable case is
	 * also logged.
	 */
	protected int parseIntSetting(String name, int defaultValue) {
		if (SettingsStore.hasSetting(name)) {
			String settingText = SettingsStore.getSetting(name);
			try {
				return Integer.parseInt(settingText);
			} catch (Exception e) {
				Log.warn("cannot parse '" + name + ": " + settingText);
			}
		}
		return defaultValue;
	}

	/**
	 * Each bound is applied only when the matching forced bound is NaN, so user-forced limits win
	 * over ranges supplied here.
	 */
	public void setValueRange(Double from, Double to) {
		if (forcedMin.isNaN()) {
			if (indicator.graphType == GraphType.PRIMARY)
				from *= primaryScale;

			this.minValue = from;
		}

		if (forcedMax.isNaN()) {
			if (indicator.graphType == GraphType.PRIMARY)
				to *= primaryScale;

			this.maxValue = to;
		}

		updateRange();
	}

	public void setWidgetDisplayInfo(WidgetDisplayInfo displayInfo) {
		this.displayInfo = displayInfo;
	}

	/**
	 * In symmetric mode the range is widened to equal distance around the centre: centre 0, min -2
	 * and max 5 give radius 5, so the range becomes -5 to 5. Forced bounds still replace either
	 * side. A NaN centre throws.
	 */
	private void updateRange() {
		if (displayInfo.type == WidgetDisplayInfo.Type.SYMMETRIC) {
			double center = displayInfo.centerValue;
			if (Double.isNaN(center)) {
				throw new IllegalArgumentException("Widget display info of type symmetric and center NaN");
			}

			if (indicator.graphType == GraphType.PRIMARY) {
				center *= primaryScale;
			}

			double radius = Math.max(Math.max(0, center - minValue), Math.max(0, maxValue - center));

			if (forcedMin.isNaN()) {
				minValue = center - radius;
			} else {
				minValue = forcedMin;
			}

			if (forcedMax.isNaN()) {
				maxValue = center + radius;
			} else {
				maxValue = forcedMax;
			}
		} else {
			// In other modes only the forced bounds are applied; the automatic ones stay as they
			// are.
			if (!Double.isNaN(forcedMin)) {
				minValue = forcedMin;
			}
			if (!Double.isNaN(forcedMax)) {
				maxValue = forcedMax;
			}
		}
	}

	/**
	 * Passing NaN marks the minimum as no longer forced.
	 */
	public void setForcedMinValue(Double userMin) {
		if (indicator.graphType == GraphType.PRIMARY)
			userMin *= primaryScale;

		this.forcedMin = userMin;
		updateRange();
		scheduleRepaint();
	}

	public void setForcedMaxValue(Double userMax) {
		if (indicator.graphType == GraphType.PRIMARY)
			userMax *= primaryScale;

		this.forcedMax = userMax;
		updateRange();
		scheduleRepaint();
	}

	public boolean isResizable() {
		return true;
	}

	public ResizeMode getResizeMode() {
		return ResizeMode.PROPORTIONAL;
	}

	public boolean isWidgetVisible() {
		return visible;
	}

	public void setWidgetVisible(boolean isVisible) {
		// This only records a flag; it does not change the component's Swing visibility.
		this.visible = isVisible;
	}

	/**
	 * Limits v to the range from 'from' to 'to': clamp(0, 10, 12) gives 10 and clamp(0, 10, -3)
	 * gives 0.
	 */
	protected double clamp(double from, double to, double v) {
		if (v < from)
			v = from;
		else if (v > to)
			v = to;

		return v;
	}
}
