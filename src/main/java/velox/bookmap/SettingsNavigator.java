/*
 * Builds and hands out the menus, buttons, hotkeys and dialogs that configure one instrument's
 * chart, all reading and writing the same ChartSettings and instrument alias. Most controls follow
 * a two-step protocol: an init method stores a helper built from a host object, and the matching
 * getters require that helper to exist, throwing NullPointerException with a message otherwise.
 * The studies, colormap and depth dialogs are created lazily on first request and reused
 * afterwards, receiving whatever chart was passed to setChart at that moment. dispose releases the
 * inherit-settings helper, whichever dialogs were created, and the crosshair link registration.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;
import velox.api.layer1.layers.strategies.interfaces.Layer1IndicatorColorInterface;
import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.colors.ColorsChangedListener;
import velox.common.Utils;
import velox.config.beans.BookMapGlTableSettings;
import velox.config.beans.ChartSettings;
import velox.config.beans.ColumnSettings;
import velox.gui.colors.ColorsConfigItem;

public class SettingsNavigator {

	/**
	 * The alert module passed to the constructor; it supplies the host, indicator manager, frame,
	 * registry, indicator colors and colors listener used throughout.
	 */
	private final AlertModule alias;
	private final String instrumentAlias;
	private final BookmapApi dataProvider;
	private final ChartSettings settings;
	private final InstrumentTracker instrumentDescriptor;
	private final StrategiesDialog strategyDialog;
	private final ChartPositionResetMenu miscMenu;
	/**
	 * True when the instrument info does not report full depth; passed on to every dialog and to
	 * the visible-components helper.
	 */
	private final boolean notFullDepth;
	/**
	 * Whether IndicatorStrategy supports the provider resolved from the instrument type; only the
	 * visible-components helper reads it.
	 */
	private final boolean isCustom;
	/**
	 * Created in the constructor from the module registry, shared with the crosshair controls,
	 * returned by getStorage and unregistered in dispose.
	 */
	private CrosshairLink storage;
	private BookMapChart chart;

	/**
	 * Starts as the instrument's position record and may be replaced by setStudyConfig; a studies
	 * dialog created later receives whatever value is current then.
	 */
	private IntervalFilter studyConfig;
	private StudiesDialog studiesDialog;
	private AdvancedColormapDialog contrastDialog;
	private AdvancedDepthDialog marketDepthDialog;
	private RecenterMenu popupMenus;
	private TimeSlicesMenu timeSlicesGui;
	private CrosshairControls crosshairGui;
	private TooltipToggle tooltipGui;
	private ChartSettingsMenuFactory inheritSettingsGui;
	private VisibleComponentsProvider visibleComponentsGui;
	private DrawingToolsControls drawingGui;
	private EventsListControls eventsListGui;
	private ZoomByDragToggle zoomByDragGui;
	private ColorPickerFactory extraGui;

	public SettingsNavigator(AlertModule alertModule,
							 String instrumentAlias,
							 ChartSettings settings,
							 InstrumentTracker instrumentDescriptor
	) {
		this.alias = alertModule;
		this.instrumentAlias = instrumentAlias;
		this.dataProvider = alertModule.getHost();
		this.settings = settings;
		this.strategyDialog = alertModule.getIndicatorManager();
		this.instrumentDescriptor = instrumentDescriptor;
		this.studyConfig = instrumentDescriptor.getPositionRecord();
		this.notFullDepth = !instrumentDescriptor.instrumentInfo.isFullDepth;

		this.isCustom = IndicatorStrategy.isSupportedProvider(
				AliasProviderMessage.resolveProvider(instrumentDescriptor.instrumentInfo.type)
		);
		this.miscMenu = new ChartPositionResetMenu(alertModule.getFrame());
		this.storage = new CrosshairLink(alertModule.getRegistry());
	}

	public String getAlias() {
		return instrumentAlias;
	}

	/**
	 * Creates the recenter menu helper used by getPopupMenu and getMenu, so those must not be
	 * called before this method, then binds the press and release of one hotkey to a single
	 * action.
	 */
	public void setupRecenterHotkeys(Lifecycle lifecycle, JFrame frame) {
		popupMenus = new RecenterMenu(
				frame,
				instrumentAlias,
				settings,
				lifecycle
		);


		// Recentering is switched off while the hotkey is held and restored on release
		KeyAction keyAction = new KeyAction() {
			// The mode in effect when the key went down, restored on release; requireNonNull there
			// holds because a release is acted on only after a press has stored it.
			BookMapGlTableSettings.RecenterSettings.RecenterMode mode;

			// Filters repeats: further press events while the key is held are ignored, and a
			// release with no prior press does nothing.
			boolean pressed = false;


			@Override
			public void onAction(KeyBinding keyBinding, KeyStroke keyStroke) {
				if (keyStroke.isOnKeyRelease() && pressed) {
					pressed = false;
					settings.getBookMapGlTableSettings().getRecenterSettings().setRecenterMode(Objects.requireNonNull(mode));
					// The lifecycle is stopped at once, but its restart is queued with invokeLater
					// so it runs after the current event finishes; on press it is only stopped.
					lifecycle.stop();
					SwingUtilities.invokeLater(lifecycle::start);
				} else if(!keyStroke.isOnKeyRelease() && !pressed){
					pressed = true;
					mode = settings.getBookMapGlTableSettings().getRecenterSettings().getRecenterMode();
					settings.getBookMapGlTableSettings().getRecenterSettings().setRecenterMode(BookMapGlTableSettings.RecenterSettings.RecenterMode.NONE);
					lifecycle.stop();
				}
			}
		};

		// Both registrations share the same keyAction instance, so the pressed flag and the saved
		// mode carry over from press to release.
		HotkeyManager.register("ENTER NONE DRAG [MODE]", frame, new KeyBinding(HotkeyManager.keyPressedD, keyAction));
		HotkeyManager.register("EXIT NONE DRAG [MODE]", frame, new KeyBinding(HotkeyManager.keyReleasedD, keyAction));
	}

	public void setChart(BookMapChart chart) {
		this.chart = chart;
	}

	/**
	 * If the studies dialog already exists the new config is pushed to it; otherwise it is only
	 * stored for use when the dialog is created.
	 */
	public void setStudyConfig(IntervalFilter studyConfig) {
		this.studyConfig = studyConfig;
		if(studiesDialog != null) {
			studiesDialog.setOptions(studyConfig);
		}
	}

	public StudiesDialog getStudiesDialog() {
		return studiesDialog;
	}

	public StudiesDialog getOrCreateStudiesDialog() {
		Utils.checkEdt();
		if (studiesDialog == null) {
			// The parent defaults to the module frame and is replaced by the instrument listener's
			// frame only when the descriptor, its listener and that frame are all non-null.
			JFrame parent = alias.getFrame();
			if (instrumentDescriptor != null
					&& instrumentDescriptor.getListener() != null
					&& instrumentDescriptor.getListener().getFrame() != null
			) {
				parent = instrumentDescriptor.getListener().getFrame();
			}

			StudiesDialog newStudiesDialog = new StudiesDialog(
					new StudiesDialog.StudyToggleListener() {
						@Override
						public void onToggle(String strategy, boolean isEnabled) {
							// Sets this instrument's alias on the strategies dialog before
							// changing a strategy's state, so the toggle applies to this alias.
							strategyDialog.setAlias(instrumentAlias);
							strategyDialog.setStrategyEnabled(strategy, isEnabled);
						}
					},
					instrumentAlias,
					parent,
					dataProvider,
					chart,
					settings,
					studyConfig,
					notFullDepth);
			// The field is checked again after construction: if it was assigned while the dialog
			// was being built, for example by a re-entrant call, initialization fails rather than
			// replacing it. The colormap and depth dialogs below use the same pattern.
			if(studiesDialog != null) {
				throw new RuntimeException("Double studies dialog initialization");
			}
			studiesDialog = newStudiesDialog;
			// Installed once, together with the dialog; each callback goes through
			// getOrCreateStudiesDialog, which by then returns the stored dialog, and adds the
			// reported strategy as a custom study.
			dataProvider.setOrderListener(new StateListener() {
				@Override
				public void onStateChanged(StrategyRunner strategy, boolean isEnabled) {
					getOrCreateStudiesDialog().addCustomStudy(strategy, isEnabled);
				}
			});
		}

		return studiesDialog;
	}

	/**
	 * Uses the module frame as parent, unlike the studies dialog, and keeps the chart that was set
	 * at the time of the first call.
	 */
	public AdvancedColormapDialog getContrastDialog() {
		Utils.checkEdt();
		if (contrastDialog == null) {
			AdvancedColormapDialog newContrastDialog = new AdvancedColormapDialog(
					dataProvider,
					alias.getFrame(),
					chart,
					settings,
					notFullDepth);
			if(contrastDialog != null) {
				throw new RuntimeException("Double contrast dialog initialization");
			}
			contrastDialog = newContrastDialog;
		}
		return contrastDialog;
	}

	public AdvancedDepthDialog getMarketDepthDialog() {
		Utils.checkEdt();
		if (marketDepthDialog == null) {
			AdvancedDepthDialog newMarketDepthDialog = new AdvancedDepthDialog(
					alias.getFrame(),
					chart,
					settings,
					notFullDepth);
			if(marketDepthDialog != null) {
				throw new RuntimeException("Double market depth dialog initialization");
			}
			marketDepthDialog = newMarketDepthDialog;
		}
		return marketDepthDialog;
	}

	public JMenuItem createHeatmapSettingsMenuItem() {
		JMenuItem heatmapSettingsItem = new JMenuItem("Heatmap Settings");
		// Opens the studies dialog on the internal "Heatmap" entry; createSettingsMenuItem does
		// the same for any given name.
		heatmapSettingsItem.addActionListener(e -> openInternalStudy("Heatmap"));
		return heatmapSettingsItem;
	}

	public JPopupMenu getPopupMenu() {
		return popupMenus.createPopupMenu();
	}

	public JMenu getMenu() {
		return popupMenus.createMenu();
	}

	public void showStudiesDialog() {
		Utils.checkEdt();
		// getOrCreateStudiesDialog is called twice but creates the dialog at most once, so both
		// calls act on the same instance.
		getOrCreateStudiesDialog().setVisible(true);
		getOrCreateStudiesDialog().toFront();
	}

	public void hideStudiesDialog() {
		if (studiesDialog != null && studiesDialog.isVisible()) {
			studiesDialog.buildLayout();
		}
	}

	public JMenuItem createSettingsMenuItem(String name) {
		JMenuItem overlayedItem = new JMenuItem(name + " settings");
		overlayedItem.addActionListener(e -> openInternalStudy(name));
		return overlayedItem;
	}

	public void openInternalStudy(String studyName) {
		Utils.checkEdt();
		// Selects studyName in the "InternalStudy" category of the studies dialog, creating the
		// dialog if needed, and brings it to front.
		getOrCreateStudiesDialog().selectStudy(true, studyName, "InternalStudy", true);
		getOrCreateStudiesDialog().toFront();
	}

	public void openStudyDialog(String tooltip, String longName) {
		Utils.checkEdt();
		boolean opened = false;
		// The studies dialog is tried first; only when selectStudy returns false is the strategies
		// dialog shown, after switching it to this alias and placing it relative to the chart's
		// frame, so setChart must have been called.
		if (getOrCreateStudiesDialog().selectStudy(true, tooltip, longName, false)) {
			opened = true;
		}
		if (!opened) { //if not found int customs
			strategyDialog.setAlias(instrumentAlias);
			strategyDialog.setLocationRelativeTo(chart.getFrame());
			strategyDialog.showStrategy(true, tooltip, longName);
		}
	}

	public String getStudyDialogName(String name) {
		// Looks up the studies dialog label first and falls back to the strategy tooltip; when
		// both are null a warning is logged and null is returned.
		String res = null;
		res = getOrCreateStudiesDialog().getItemLabel(name);
		if (res == null) {
			res = strategyDialog.getStrategyTooltip(name);
		}
		if (res == null) {
			Log.warn("Can't find name in studies/strategy dialog name for " + name);
		}
		return res;
	}

	public void initTimeSlices(Refreshable host) {
		// Must run before any of the four time slice accessors below, which throw
		// NullPointerException while this helper is unset.
		this.timeSlicesGui = new TimeSlicesMenu(settings, host);
	}

	public void showTimeSlices() {
		Objects.requireNonNull(timeSlicesGui, "Time slices gui provider is not initialized");
		timeSlicesGui.resetToDefault();
	}

	public void setTimeSliceLength(long lengthMs) {
		Objects.requireNonNull(timeSlicesGui, "Time slices gui provider is not initialized");
		timeSlicesGui.selectSlice(lengthMs);
	}

	public JToggleButton getTimeSlicesButton() {
		Objects.requireNonNull(timeSlicesGui, "Time slices gui provider is not initialized");
		return timeSlicesGui.getButton();
	}

	public JMenu getTimeSlicesMenu() {
		Objects.requireNonNull(timeSlicesGui, "Time slices gui provider is not initialized");
		return timeSlicesGui.getMenu();
	}

	public void initCrosshair(CrosshairHost host) {
		// The crosshair controls receive the CrosshairLink created in the constructor, the same
		// object getStorage returns.
		this.crosshairGui = new CrosshairControls(host, this.storage);
	}

	public JToggleButton getCrosshairButton() {
		Objects.requireNonNull(crosshairGui, "Crosshair gui provider is not initialized");
		return crosshairGui.getCrosshairButton();
	}

	public JMenuItem getCrosshairMenuItem() {
		Objects.requireNonNull(crosshairGui, "Crosshair gui provider is not initialized");
		return crosshairGui.createCrosshairMenu();
	}

	public void initTooltip(Selectable host) {
		this.tooltipGui = new TooltipToggle(host);
	}

	public JToggleButton getTooltipButton() {
		Objects.requireNonNull(tooltipGui, "Tooltip gui provider is not initialized");
		return tooltipGui.getToggle();
	}

	public JCheckBoxMenuItem getTooltipMenuItem() {
		Objects.requireNonNull(tooltipGui, "Tooltip gui provider is not initialized");
		return tooltipGui.getMenuItem();
	}

	public void initInheritSettings(SettingsStoreProvider store) {
		// Must run before the inherit-settings getters and also before dispose, which calls this
		// helper without a null check.
		this.inheritSettingsGui = new ChartSettingsMenuFactory(alias.getFrame(), instrumentAlias, settings, store);
	}

	public JMenu getInheritSettingsMenu(boolean setEnabled) {
		Objects.requireNonNull(inheritSettingsGui, "Inherit settings gui provider is not initialized");
		return inheritSettingsGui.createInheritMenu(setEnabled);
	}

	public JMenuItem getInheritSettingsItem() {
		Objects.requireNonNull(inheritSettingsGui, "Inherit settings gui provider is not initialized");
		return inheritSettingsGui.createSaveToFileItem();
	}

	public JMenuItem getInheritSettingsSecondItem() {
		Objects.requireNonNull(inheritSettingsGui, "Inherit settings gui provider is not initialized");
		return inheritSettingsGui.createLoadFromFileItem();
	}

	public JMenuItem getInheritSettingsThirdItem() {
		Objects.requireNonNull(inheritSettingsGui, "Inherit settings gui provider is not initialized");
		return inheritSettingsGui.createResetItem();
	}

	public JMenuItem getMiscMenuItem() {
		// Needs no init call, because the reset-position menu is built in the constructor from the
		// module frame.
		return miscMenu.createResetPositionItem();
	}

	public void initVisibleComponents(DimensionMarker marker) {
		// The helper receives a method reference instead of a dialog, so the studies dialog is
		// still created only on demand; the chart passed is the one set at this point.
		this.visibleComponentsGui = new VisibleComponentsProvider(
				settings,
				instrumentAlias,
				marker,
				this::getOrCreateStudiesDialog,
				strategyDialog,
				chart,
				notFullDepth,
				isCustom
		);
	}

	public JButton getVisibleComponentsButton() {
		Objects.requireNonNull(visibleComponentsGui, "Visible componenets gui provider is not initialized");
		return visibleComponentsGui.getButton();
	}

	public JMenu getVisibleComponentsMenu() {
		Objects.requireNonNull(visibleComponentsGui, "Visible componenets gui provider is not initialized");
		return visibleComponentsGui.getMenu();
	}

	public JMenuItem createUnsubscribeItem() {
		JMenuItem unsubscribeMenuItem = new JMenuItem("Unsubscribe");
		unsubscribeMenuItem.addActionListener(e -> {
			// The instrument is removed only when Utils.confirmUnsubscribe returns true for it.
			if (Utils.confirmUnsubscribe(dataProvider.getInstrument(instrumentAlias), alias.getFrame())) {
				dataProvider.removeInstrument(instrumentAlias);
			}
		});
		return unsubscribeMenuItem;
	}

	public void initDrawing(DrawingToolsHost host) {
		this.drawingGui = new DrawingToolsControls(host);
	}

	public JToggleButton getDrawingButton() {
		Objects.requireNonNull(drawingGui, "Drawing gui provider is not initialized");
		return drawingGui.getDrawingButton();
	}

	public JMenu getDrawingMenu() {
		Objects.requireNonNull(drawingGui, "Drawing gui provider is not initialized");
		return drawingGui.createDrawingMenu();
	}


	public void initEventsList(EventsListHost host) {
		this.eventsListGui = new EventsListControls(host);
	}

	public void initZoomByDrag(RangeSelectionHost host) {
		this.zoomByDragGui = new ZoomByDragToggle(host);
	}

	public JToggleButton getEventsListButton() {
		Objects.requireNonNull(eventsListGui, "Events list gui provider is not initialized");
		return eventsListGui.getEventsButton();
	}

	public JMenuItem getEventsListMenuItem() {
		Objects.requireNonNull(eventsListGui, "Events list gui provider is not initialized");
		return eventsListGui.createEventsMenuItem();
	}

	public JToggleButton getZoomByDragButton() {
		Objects.requireNonNull(zoomByDragGui, "ZoomByDrag gui provider is not initialized");
		return zoomByDragGui.getToggle();
	}

	public ColormapSelector getExtra() {
		// Requires initExtra to have been called first; a new picker is created on each call.
		return extraGui.createColorPicker();
	}

	public void initExtra() {
		this.extraGui = new ColorPickerFactory();
	}

	public AlertModule getProvider() {
		return alias;
	}

	public void dispose() {
		inheritSettingsGui.dispose();
		// Dialogs that were never requested are still null and are skipped; the crosshair link is
		// unregistered last.
		if(contrastDialog != null) {
			contrastDialog.dispose();
		}
		if(marketDepthDialog != null) {
			marketDepthDialog.dispose();
		}
		if(studiesDialog != null) {
			studiesDialog.dispose();
		}
		storage.unregister();
	}

	public JMenu createColorsMenu(JPopupMenu popupMenu, boolean isWithFullName, Object... sizes) {
		// Passes null indicator colors, so non-POC entries fall back to the module's indicator
		// colors.
		return createColorsMenuWithIndicators(popupMenu, null, isWithFullName, sizes);
	}

	public JMenu createColorsMenuWithIndicators(
			JPopupMenu popupMenu, Layer1IndicatorColorInterface indicatorColors, boolean isWithFullName, Object... sizes
	) {
		// Selecting a color item hides the entire popup menu that holds this menu.
		PopupCloser popupCloser = new PopupCloser() {
			@Override
			public void close() {
				popupMenu.setVisible(false);
			}
		};

		// Adapts the per-instrument indicator color store to a name-keyed interface by fixing
		// instrumentAlias; a missing color yields the supplied default.
		velox.api.layer1.messages.indicators.IndicatorColorInterface ici = indicatorColors == null ? null
				: new velox.api.layer1.messages.indicators.IndicatorColorInterface() {
					@Override
					public void set(String name, Color color) {
						indicatorColors.setColor(instrumentAlias, name, color);
					}

					@Override
					public Color getOrDefault(String name, Color defaultColor) {
						Color result = indicatorColors.getColor(instrumentAlias, name);
						if (result == null) {
							result = defaultColor;
						}
						return result;
					}

					@Override
					public void addColorChangeListener(ColorsChangedListener listener) {
						indicatorColors.addColorChangeListener(listener);
					}

				};

		return buildColorsMenu(popupCloser, ici, isWithFullName, sizes);
	}

	public JMenu buildColorsMenu(PopupCloser closer, velox.api.layer1.messages.indicators.IndicatorColorInterface ici, boolean isWithFullName, Object... sizes) {
		// sizes is a flat list of groups: fullName, name, color when isWithFullName is true, else
		// name, color. A length not divisible by the group size is rejected, so the loop never
		// indexes past the end; five entries with isWithFullName false give 5 % 2 = 1 and throw.
		if (sizes.length % (isWithFullName ? 3 : 2) != 0) {
			throw new IllegalArgumentException(
					"Can't create color menu: sizes " + sizes.length
							+ ", isWithFullName = " + isWithFullName
			);
		}
		JMenu res = new JMenu("Colors");

		for (int i = 0; i < sizes.length; i += isWithFullName ? 3 : 2) {
			String fullName;
			String name;
			Color color;
			try {
				// With isWithFullName false, index is not advanced, so fullName and name are both
				// sizes[i]; for {"Bid", RED} at i = 0, fullName = name = "Bid" and color =
				// sizes[1].
				int index = i;
				fullName = (String) sizes[index];
				if (isWithFullName) {
					index++;
				}
				name = (String) sizes[index];
				index++;
				color = (Color) sizes[index];
			} catch (ClassCastException e) {
				// An entry of the wrong type is reported as IllegalArgumentException carrying the
				// start index of its group.
				throw new IllegalArgumentException("Can't create color menu: check format, i = "+i, e);
			}
			// A POC entry ignores its supplied color and expands into one item per column that
			// shows POC, labelled "POC " plus the column type; two such columns give two items,
			// and none gives no item.
			if (name.equals("POC")) {
				for (ColumnSettings column : chart.getSettings().getColumns()) {
					if (column.isShowPoc()) {
						// Reads and writes the column's own POC color and repaints the chart panel
						// after a change; listeners passed to addColorChangeListener are ignored.
						IndicatorColorInterface pocColorInterface = new IndicatorColorInterface() {
							@Override
							public void set(String name, Color color) {
								column.setPocColor(color);
								chart.getGlPanel().repaint();
							}

							@Override
							public Color getOrDefault(String name, Color defaultColor) {
								return column.getPocColor();
							}

							@Override
							public void addColorChangeListener(ColorsChangedListener listener) {
							}
						};
						String label = name + " " + column.getType();
						res.add(new ColorsConfigItem(label, label, true, column.getPocColor(), pocColorInterface, () -> {
						}, closer, true));
					}
				}
			} else {
				// Every other entry uses the supplied interface or, when it is null, the module's
				// indicator colors, together with the module's colors listener.
				res.add(new ColorsConfigItem(name, fullName, true, color, ici == null ? alias.getIndicatorColors() : ici,
						alias.getColorsListener(), closer, true));
			}
		}

		return res;
	}

	public JMenuItem createConfigurationItem() {
		JMenuItem configItem = new JMenuItem("Configuration");
		configItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				chart.showSettingsDialog();
			}
		});
		return configItem;
	}

	public JMenuItem createSessionStartItem() {
		JMenuItem sessionStartItem = new JMenuItem("Session start settings");
		// Sends the data provider a DialogRequest holding this alias and a null second argument.
		sessionStartItem.addActionListener(e -> dataProvider.setContext(new DialogRequest(instrumentAlias, null)));
		return sessionStartItem;
	}

	public CrosshairLink getStorage() {
		return storage;
	}

}
