/*
 * Edits one note tied to a price level in a chart's note column, inside a modal dialog. The
 * constructor runs four steps in a fixed order. loadNote fixes the original price and a working
 * Note, initControls builds controls that read and write that Note, updateControls syncs the
 * preview and toggles from it, and buildLayout arranges everything into Input, Style and
 * Notifications tabs. Alignment and color-chooser changes are also written to the chart's custom
 * note settings and saved at once. OK or Delete pushes the working Note through the chart's note
 * manager, stores the manager in the chart settings and disposes the dialog. A templates popup can
 * save the current text and style as a template or apply a stored one back onto the working Note.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.SystemTextMessageType;
import velox.config.beans.ChartSettings;
import velox.config.beans.CustomNoteTemplate;
import velox.gui.laf.newbookmap.enums.Placement;
import velox.opengl.painter.data.Alignment;
import velox.opengl.painter.data.Note;

public class NoteEditorDialog extends BaseDialog {
	/**
	 * Shared chart settings. Alignment and chooser color picks are copied into its custom note
	 * settings and saved straight away, so they become the defaults that loadNote gives the next
	 * new note.
	 */
	private ChartSettings chartSettings;
	private BookMapChart chartAccess;
	/**
	 * Kept so the color chooser dialogs built in ColorAction can be owned by the frame rather than
	 * by this dialog.
	 */
	private Frame owner;

	// Layout
	private JLabel priceLabel;
	/**
	 * Shows the price in price units (ticks times tick size); its change listener converts back to
	 * whole ticks in note.price.
	 */
	private JSpinner priceSpinner;
	private JLabel noteLabel;
	/**
	 * Anonymous subclass; after each key event it copies its full text into note.note.
	 */
	private JTextArea noteArea;
	/**
	 * Live preview of the working note's alignment and colors; template saving with "Use style"
	 * reads its current colors and alignment code.
	 */
	private JLabel previewLabel;
	private JLabel alignLabel;
	/**
	 * The three alignment toggles share no ButtonGroup; AlignAction clears the two not pressed.
	 */
	private JToggleButton leftAlignButton;
	private JToggleButton centerAlignButton;
	private JToggleButton rightAlignButton;
	private JLabel foregroundLabel;
	private JButton foregroundButton;
	private JLabel backgroundLabel;
	private JButton backgroundButton;
	private JButton randomColorsButton;
	private JCheckBox notificationsCheckBox;
	private JSpinner offsetSpinner;
	private JLabel offsetLabel;
	private JCheckBox notifyOnceCheckBox;
	private JLabel secondsLabel;
	private JCheckBox soundCheckBox;
	private JComboBox<String> soundCombo;
	private JButton restoreSoundButton;
	private JButton addSoundButton;
	private JButton listenButton;
	private JLabel repeatLabel;
	private JSpinner repeatSpinner;

	private JButton okButton;
	private JButton cancelButton;
	private JButton deleteButton;

	// Value holders
	private int chartId;
	/**
	 * Set to true only by loadNote when no note exists at the clicked price; initControls then
	 * gives the note a random color pair.
	 */
	private boolean isNewNote = false;

	/**
	 * Built lazily on the first right click of the random colors button and reused afterwards, so
	 * the 20 random pairs generated then stay the same for the dialog's lifetime.
	 */
	JPopupMenu colorPopup;

	/**
	 * Working copy that every control edits; it only reaches the note manager when OK is pressed.
	 */
	private Note note;
	/**
	 * Price in ticks at which the dialog was opened; on OK it is compared with note.price to
	 * detect a moved note, and Delete removes the note at this price.
	 */
	private int price;
	/**
	 * Process-wide sound notifier; this dialog plays sounds as an owner and unregisters itself
	 * when the window closes.
	 */
	private final SoundNotifier soundManager = SoundNotifier.getInstance();

	/**
	 * Each constant supplies its toolbar icon and applies one alignment to the preview label, the
	 * working note and the stored defaults, saving chart settings on every click.
	 */
	enum AlignTarget {
		left {
			@Override
			Icon getIcon() {
				Icon result = null;
				try {
					// The icon is loaded again on every getIcon call; a failed load is rethrown
					// unchecked, since getIcon declares no checked exception.
					result = new ImageIcon(IconLoader.loadImage("resources/icons/newBookmapLAF/left.png", BuildFlags.iconColor));
				} catch (IOException e) {
					throw new RuntimeException("Should not happen", e);
				}
				return result;
			}

			@Override
			void applyAlign(Note note, JLabel previewLabel, ChartSettings settings) {
				previewLabel.setHorizontalAlignment(SwingConstants.LEFT);
				note.alignment = Alignment.left;
				// Stored by constant name; loadNote reads it back with Alignment.valueOf, so the
				// stored string must match a constant name exactly.
				settings.getCustomNoteSettings().setAlign(note.alignment.name());
				SettingsManager.getInstance().saveChartSettings(settings);
			}
		},
		center {
			@Override
			Icon getIcon() {
				Icon result = null;
				try {
					result = new ImageIcon(IconLoader.loadImage("resources/icons/newBookmapLAF/center.png", BuildFlags.iconColor));
				} catch (IOException e) {
					throw new RuntimeException("Should not happen", e);
				}
				return result;
			};

			@Override
			void applyAlign(Note note, JLabel previewLabel, ChartSettings settings) {
				previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
				note.alignment = Alignment.center;
				settings.getCustomNoteSettings().setAlign(note.alignment.name());
				SettingsManager.getInstance().saveChartSettings(settings);
			}
		},
		right {
			@Override
			Icon getIcon() {
				Icon result = null;
				try {
					result = new ImageIcon(IconLoader.loadImage("resources/icons/newBookmapLAF/right.png", BuildFlags.iconColor));
				} catch (IOException e) {
					throw new RuntimeException("Should not happen", e);
				}
				return result;
			}

			@Override
			void applyAlign(Note note, JLabel previewLabel, ChartSettings settings) {
				previewLabel.setHorizontalAlignment(SwingConstants.RIGHT);
				note.alignment = Alignment.right;
				settings.getCustomNoteSettings().setAlign(note.alignment.name());
				SettingsManager.getInstance().saveChartSettings(settings);
			}
		}, ;

		abstract Icon getIcon();

		abstract void applyAlign(Note note, JLabel previewLabel, ChartSettings chartSettings);
	};

	/**
	 * Button action for one alignment. The icon is served on demand through getValue rather than
	 * stored with putValue.
	 */
	class AlignAction extends AbstractAction {
		private AlignTarget target;

		public AlignAction(AlignTarget target) {
			this.target = target;
		}

		/**
		 * Any SMALL_ICON lookup goes through AlignTarget.getIcon and loads a fresh icon; every
		 * other key uses the stored action values.
		 */
		@Override
		public Object getValue(String key) {
			if (key.equals(Action.SMALL_ICON)) {
				return target.getIcon();
			}
			return super.getValue(key);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Alignment is applied and saved first. The deselection below only uses the event
			// source, so it works whichever button fired.
			target.applyAlign(note, previewLabel, chartSettings);
			// Only the pressed alignment button stays selected
			if (!e.getSource().equals(leftAlignButton)) {
				leftAlignButton.setSelected(false);
			}

			if (!e.getSource().equals(centerAlignButton)) {
				centerAlignButton.setSelected(false);
			}

			if (!e.getSource().equals(rightAlignButton)) {
				rightAlignButton.setSelected(false);
			}
		}
	}

	/**
	 * Pairs a chooser title with a getter and setter for one of the note's two colors, so a single
	 * ColorAction class can serve both color buttons.
	 */
	enum ColorTarget {
		foreground {
			@Override
			String getTitle() {
				return "Select text color";
			}

			@Override
			Color getColor(Note note) {
				return note.textColor;
			}

			@Override
			void applyColor(Note note, Color color, JLabel previewLabel, ChartSettings settings) {
				previewLabel.setForeground(color);
				note.textColor = color;
				// Stored as a packed RGB int; loadNote rebuilds the default color with new
				// Color(int).
				settings.getCustomNoteSettings().setForeground(color.getRGB());
				SettingsManager.getInstance().saveChartSettings(settings);
			}
		},
		background {
			@Override
			String getTitle() {
				return "Select background color";
			}

			@Override
			Color getColor(Note note) {
				return note.backgroundColor;
			}

			@Override
			void applyColor(Note note, Color color, JLabel previewLabel, ChartSettings settings) {
				previewLabel.setBackground(color);
				note.backgroundColor = color;
				settings.getCustomNoteSettings().setBackground(color.getRGB());
				SettingsManager.getInstance().saveChartSettings(settings);
			}
		}, ;

		abstract String getTitle();

		abstract Color getColor(Note note);

		abstract void applyColor(Note note, Color color, JLabel previewLabel, ChartSettings settings);
	}

	/**
	 * Listens twice. It is the action of a color button (a button with no text, because the action
	 * has no NAME) and also the OK listener of its chooser dialog. The source button's text tells
	 * the two cases apart.
	 */
	class ColorAction extends AbstractAction {
		private ColorTarget target;
		private JDialog parent;
		private JColorChooser colorChooser;
		private JDialog chooserDialog;
		private JButton sourceButton;
		private Note note;

		/**
		 * The note passed here is the dialog's working note; loadNote runs before initControls, so
		 * it is the same object the other controls edit.
		 */
		ColorAction(ColorTarget target, JDialog parent, Note note) {
			this.target = target;
			this.parent = parent;
			this.colorChooser = new JColorChooser();
			// An empty panel replaces the chooser's default preview area.
			this.colorChooser.setPreviewPanel(new JPanel());
			// Modal chooser owned by the frame; with a null cancel listener, Cancel just closes it
			// without changes.
			this.chooserDialog = JColorChooser.createDialog(owner, target.getTitle(), true, colorChooser, this, null);
			this.note = note;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Assumes every source is a JButton. A null text marks the color button; text equal to
			// "OK" marks the chooser's confirm button.
			String command = ((JButton) (e.getSource())).getText();
			if (command == null) {
				// Remembered so the OK branch can repaint the button that opened the chooser.
				this.sourceButton = (JButton) (e.getSource());
				try {
					// Seeds the chooser with the note's current color for this target.
					colorChooser.setColor(target.getColor(note));
					chooserDialog.setLocationRelativeTo(parent);
					// The chooser is modal, so this blocks; pressing its OK button re-enters
					// actionPerformed and takes the "OK" branch.
					chooserDialog.setVisible(true);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else if (command.equals("OK")) {
				// Applies the picked color to the note, the preview and the saved defaults, then
				// shows it on the originating button.
				Color color = this.colorChooser.getColor();
				target.applyColor(note, color, previewLabel, chartSettings);
				this.sourceButton.setBackground(color);
			}
		}
	}

	/**
	 * Footer button kinds; the label doubles as the button text through DialogAction.getValue.
	 */
	enum DialogButton {
		ok {
			@Override
			String getLabel() {
				return "OK";
			}
		},
		cancel {
			@Override
			String getLabel() {
				return "CANCEL";
			}
		},
		delete {
			@Override
			String getLabel() {
				return "DELETE";
			}
		}, ;

		abstract String getLabel();
	};

	/**
	 * Action for the OK, CANCEL and DELETE buttons. It reports the kind's label as NAME and routes
	 * clicks to handleDialogButton.
	 */
	class DialogAction extends AbstractAction {
		private DialogButton button;

		public DialogAction(DialogButton button) {
			this.button = button;
		}

		/**
		 * Any NAME lookup returns the fixed label, so the button text cannot be changed through
		 * putValue.
		 */
		@Override
		public Object getValue(String key) {
			if (key.equals(Action.NAME)) {
				return button.getLabel();
			}
			return super.getValue(key);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			handleDialogButton(button);
		}
	}

	/**
	 * row is the clicked chart row, turned into a price in loadNote. The order of the four setup
	 * calls matters: controls read note, and updateControls and buildLayout need the controls to
	 * exist.
	 */
	public NoteEditorDialog(Frame owner, BookMapChart panel, int row, int chartId, ChartSettings chartSettings) {
		super(owner, true);
		this.setTitle("Custom Note");
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.chartSettings = chartSettings;
		this.chartAccess = panel;
		this.owner = owner;
		this.chartId = chartId;
		loadNote(row);
		initControls();
		updateControls();
		buildLayout();
		this.setResizable(false);
		this.pack();
		// Window hooks track visibility in a JVM-wide system property and clean up when the window
		// closes.
		addWindowListener(new WindowAdapter() {
			private Properties properties = System.getProperties();

			@Override
			public void windowOpened(WindowEvent e) {
				// Puts the caret in the note text as soon as the dialog opens.
				noteArea.requestFocus();
				// Sets a process-wide system property, visible to any code in the JVM, while the
				// dialog is open.
				properties.setProperty("dialogIsVisible", "TRUE");
			}

			// Fires after dispose, which each dialog button and DISPOSE_ON_CLOSE trigger. Cancel,
			// OK, Delete and the window close box all reach this cleanup.
			@Override
			public void windowClosed(WindowEvent e) {
				chartAccess.getNote(ColumnType.CN, chartId).setOffset(0);
				properties.setProperty("dialogIsVisible", "FALSE");
				// Drops this dialog as a sound owner; the Listen button played sounds under this
				// owner.
				soundManager.unregisterOwner(NoteEditorDialog.this);
			}
		});
	}

	/**
	 * Row 0 maps to referenceIndex and rows further down map to lower prices: referenceIndex 5000
	 * and row 20 give price 4980 ticks. Returns whether a new note was created.
	 */
	private boolean loadNote(int row) {
		// Price level of the clicked row
		price = chartAccess.getModel().referenceIndex - row;
		NoteManager noteManager = chartAccess.getNote(ColumnType.CN, chartId);
		// A missing note manager is treated the same as having no note at this price.
		Note existing = noteManager == null ? null : noteManager.getNoteCopy(price);
		if (existing == null) {
			isNewNote = true;
			// Setup note defaults
			note = new Note();
			// New notes start at the clicked price with alignment and colors taken from the saved
			// defaults.
			note.price = price;
			// valueOf throws IllegalArgumentException if the stored string is not an Alignment
			// constant name.
			note.alignment = Alignment.valueOf(chartSettings.getCustomNoteSettings().getAlign());

			note.textColor = new Color(chartSettings.getCustomNoteSettings().getForeground());
			note.backgroundColor = new Color(chartSettings.getCustomNoteSettings().getBackground());
		} else {
			// The retrieved copy is copied again, so edits stay local until OK.
			note = existing.copy();
			// Opening an existing note makes its style the saved default at once, even if the
			// dialog is later cancelled.
			chartSettings.getCustomNoteSettings().setAlign(note.alignment.name());
			chartSettings.getCustomNoteSettings().setForeground(note.textColor.getRGB());
			chartSettings.getCustomNoteSettings().setBackground(note.backgroundColor.getRGB());
			SettingsManager.getInstance().saveChartSettings(chartSettings);
		}
		return isNewNote;
	}

	/**
	 * Builds every control and wires it to a field of the working note. The notification controls
	 * cross-reference each other in listeners, which only run after all fields are assigned.
	 */
	private void initControls() {
		final double tickSize = chartAccess.getModel().tickSize;
		priceLabel = new JLabel("Price:");
		// Value equals ticks times tick size, with the tick size as the step: 4980 ticks at 0.25
		// shows 1245.0 and moves by 0.25.
		priceSpinner = new JSpinner(new SpinnerNumberModel(note.price * tickSize, Integer.MIN_VALUE, Integer.MAX_VALUE, tickSize));
		// For fractional tick sizes, the editor pattern is "0." followed by one zero per decimal
		// digit that countDecimalDigits reports; a count of 2 gives "0.00".
		if (tickSize < 1) {
			StringBuffer pattern = new StringBuffer("0.");
			for (int i = 0; i < TimerFactory.countDecimalDigits(tickSize); i++) {
				pattern.append("0");
			}
			priceSpinner.setEditor(new JSpinner.NumberEditor(priceSpinner, pattern.toString()));
		}
		priceSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Rounds to the nearest whole tick: 1245.3 / 0.25 = 4981.2, stored as 4981.
				note.price = (int) Math.round(((SpinnerNumberModel) priceSpinner.getModel()).getNumber().doubleValue() / tickSize);
			}
		});

		noteLabel = new JLabel("Note:");
		noteArea = new JTextArea(note.note) {
			@Override
			protected void processKeyEvent(KeyEvent e) {
				// The super call runs first, so getText already includes the typed character. Text
				// set by other means, such as template selection, must also update note.note
				// directly.
				super.processKeyEvent(e);
				note.note = noteArea.getText();
			}
		};

		noteArea.putClientProperty(FrameMode.class, FrameMode.WITH_FRAME);

		// Fixed 60 px height; the width still follows the label text.
		previewLabel = new JLabel("<< Preview >>") {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, 60);
			};
		};

		previewLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		// JLabel is transparent by default, so without this its background color would not show.
		previewLabel.setOpaque(true);

		alignLabel = new JLabel("Align:");
		// Each toggle gets its icon from its AlignAction and no text, since AlignAction sets no
		// NAME.
		leftAlignButton = new JToggleButton(new AlignAction(AlignTarget.left));
		centerAlignButton = new JToggleButton(new AlignAction(AlignTarget.center));
		rightAlignButton = new JToggleButton(new AlignAction(AlignTarget.right));

		BuildFlags.placementBinder.accept(leftAlignButton, Placement.CUSTOM_NOTE);
		BuildFlags.placementBinder.accept(centerAlignButton, Placement.CUSTOM_NOTE);
		BuildFlags.placementBinder.accept(rightAlignButton, Placement.CUSTOM_NOTE);

		foregroundLabel = new JLabel("Foreground Color:");
		foregroundButton = new JButton(new ColorAction(ColorTarget.foreground, this, note));
		foregroundButton.setPreferredSize(UiSizes.colorButtonSize);

		backgroundLabel = new JLabel("Background Color:");
		backgroundButton = new JButton(new ColorAction(ColorTarget.background, this, note));
		backgroundButton.setPreferredSize(UiSizes.colorButtonSize);

		foregroundButton.putClientProperty(ButtonKind.class, ButtonKind.COLOR);
		backgroundButton.putClientProperty(ButtonKind.class, ButtonKind.COLOR);

		BuildFlags.placementBinder.accept(foregroundButton, Placement.COLORS_CONFIG);
		BuildFlags.placementBinder.accept(backgroundButton, Placement.COLORS_CONFIG);

		// Driven by a mouse listener rather than an action. A right click opens the palette; any
		// other click applies a random pair.
		randomColorsButton = new JButton("Random colors");
		randomColorsButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent mevent) {
				if (SwingUtilities.isRightMouseButton(mevent)) {
					// The palette is built once. Later right clicks reuse the same buttons,
					// including the 20 random pairs made now.
					if (colorPopup == null) {
						colorPopup = new JPopupMenu();
						// Columns are the square root of the preset count, truncated (16 presets
						// give 4 columns); zero rows lets the grid add rows as needed for presets
						// and random extras.
						colorPopup.setLayout(new GridLayout(0, (int) Math.sqrt(BookmapUiDefaults.colorPairs.size())));
						for (final ColorPair colors : BookmapUiDefaults.colorPairs) {
							JButton button = new JButton("Abc 123");
							button.setForeground(colors.getSecondColor());
							button.setBackground(colors.getFirstColor());
							button.addActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									applyColors(colors);
								}
							});
							colorPopup.add(button);
						}
						// Appends 20 freshly generated random pairs after the presets.
						for (int i = 0; i < 20; i++) {
							JButton button = new JButton("Abc 123");
							final ColorPair colors = BookmapUiDefaults.generateRandomColorPair();
							button.setForeground(colors.getSecondColor());
							button.setBackground(colors.getFirstColor());
							button.addActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									applyColors(colors);
								}
							});
							colorPopup.add(button);
						}
					}
					// Opens the palette at the click point, relative to the clicked button.
					colorPopup.show(mevent.getComponent(), mevent.getX(), mevent.getY());
				} else {
					// Unlike the color chooser, applyColors changes only the working note and the
					// controls, not the saved defaults.
					applyColors(null);
				}
			}
		});

		randomColorsButton.setToolTipText("Right click to open color palette");
		notificationsCheckBox = new JCheckBox("Enable notifications");
		// Captures the note's flag so every control built below starts with a matching enabled
		// state.
		boolean isEnableNotification = note.isNotificationEnabled;
		// Sound availability is read once here; the listeners below close over this value and do
		// not recheck it.
		final boolean isSoundAvailable = this.soundManager.isSoundAvailable();
		String soundUnavailabilityReason = "Sound system is not available";
		notificationsCheckBox.setSelected(isEnableNotification);
		// A ChangeListener on a checkbox also fires on hover and press model changes. This one
		// simply recomputes all enablement from current state, so repeat calls are harmless.
		notificationsCheckBox.addChangeListener(e -> {
			note.isNotificationEnabled = notificationsCheckBox.isSelected();
			boolean isSelected = note.isNotificationEnabled;
			offsetSpinner.setEnabled(isSelected);
			offsetLabel.setEnabled(isSelected);
			notifyOnceCheckBox.setEnabled(isSelected);
			// Repeat controls need sound, enabled notifications and the "Notify only once" box
			// unticked.
			boolean canEnableEverySeconds = isSoundAvailable && isSelected && note.shouldRepeatNotification;
			repeatSpinner.setEnabled(canEnableEverySeconds);
			repeatLabel.setEnabled(canEnableEverySeconds);
			secondsLabel.setEnabled(canEnableEverySeconds);

			// The sound dropdown and its buttons follow the sound checkbox only while that
			// checkbox is itself enabled.
			soundCheckBox.setEnabled(isSelected && isSoundAvailable);
			boolean chosenSoundComboEnabled = soundCheckBox.isEnabled() && soundCheckBox.isSelected();

			soundCombo.setEnabled(chosenSoundComboEnabled);
			addSoundButton.setEnabled(chosenSoundComboEnabled);
			listenButton.setEnabled(chosenSoundComboEnabled);
			restoreSoundButton.setEnabled(chosenSoundComboEnabled);
		});

		// Offset is a whole number of pips in the range -99999 to 99999.
		offsetSpinner = new JSpinner(new SpinnerNumberModel(note.subscribingOffset, -99999, 99999, 1));
		offsetSpinner.setEnabled(isEnableNotification);
		offsetSpinner.addChangeListener(e -> {
			note.subscribingOffset = ((SpinnerNumberModel) offsetSpinner.getModel()).getNumber().intValue();
		});

		offsetLabel = new JLabel("Offset in pips:");
		offsetLabel.setEnabled(isEnableNotification);

		soundCheckBox = new JCheckBox("Sound notification");
		// Shown as off whenever sound is unavailable, even if the note has sound enabled.
		soundCheckBox.setSelected(isSoundAvailable && note.isSoundNotificationEnabled);
		soundCheckBox.setEnabled(isSoundAvailable && isEnableNotification);
		// The list is filled from the notifier's current names; refreshSoundList rebuilds it when
		// sounds are added or removed.
		soundCombo = new JComboBox<String>(soundManager.getSoundNames().toArray(new String[0]));
		if (!isSoundAvailable)
			soundCheckBox.setToolTipText(soundUnavailabilityReason);
		// Enables the sound dropdown and its three buttons from this box's selection alone; the
		// box itself is disabled while notifications are off.
		soundCheckBox.addChangeListener((ChangeEvent e) -> {
			note.isSoundNotificationEnabled = soundCheckBox.isSelected();
			soundCombo.setEnabled(note.isSoundNotificationEnabled);
			addSoundButton.setEnabled(note.isSoundNotificationEnabled);
			listenButton.setEnabled(note.isSoundNotificationEnabled);
			this.restoreSoundButton.setEnabled(note.isSoundNotificationEnabled);

		});
		if (!isSoundAvailable)
			soundCheckBox.setToolTipText(soundUnavailabilityReason);

		soundCombo.setEnabled(true);
		soundCombo.setEditable(false);
		// A non-editable combo keeps its current selection when the item is not in the list, so an
		// unknown sound key leaves the first entry shown.
		soundCombo.setSelectedItem(note.soundKey);

		// Fixes the width to 20 characters no matter how long the sound names are.
		soundCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
		soundCombo.setEnabled(soundCheckBox.isEnabled() && soundCheckBox.isSelected());
		if (!isSoundAvailable)
			soundCombo.setToolTipText(soundUnavailabilityReason);
		// Item events fire for the deselected item and then the selected one, so soundKey ends as
		// the newly selected name.
		soundCombo.addItemListener(itemEvent -> {
			String soundName = (String) itemEvent.getItem();
			this.note.soundKey = soundName;
		});

		// Keeps the dropdown in step when sound files are registered or removed elsewhere.
		soundManager.addPathListener(new StringEventListener() {
			@Override
			public void register(String soundPath) {
				Log.trace("added sound", soundPath);
				refreshSoundList();
			}

			@Override
			public void unregister(String soundPath) {
				Log.trace("removed sound", soundPath);
				refreshSoundList();
			}

		});

		addSoundButton = new JButton("Add ...");
		addSoundButton.setEnabled(soundCheckBox.isEnabled() && soundCheckBox.isSelected());
		if (!isSoundAvailable)
			addSoundButton.setToolTipText(soundUnavailabilityReason);

		listenButton = new JButton("Listen");
		listenButton.setEnabled(soundCheckBox.isEnabled() && soundCheckBox.isSelected());
		if (!isSoundAvailable)
			listenButton.setToolTipText(soundUnavailabilityReason);

		listenButton.addActionListener(new ActionListener() {
			// Starts true, so the first failed playback warns; afterwards a warning appears only
			// when availability turns from true to false between clicks.
			boolean wasSoundAvailable = true;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Plays the note's current sound under this dialog as owner, then checks whether
				// the sound system stayed available.
				SoundNotifier.getInstance().playSoundForOwner(NoteEditorDialog.this, note.soundKey);
				boolean isSoundAvailable = SoundNotifier.getInstance().isSoundAvailable();
				if (wasSoundAvailable && !isSoundAvailable)
					warnIfSoundUnavailable(true);
				wasSoundAvailable = isSoundAvailable;
			}
		});

		restoreSoundButton = new JButton("Restore");
		restoreSoundButton.setEnabled(soundCheckBox.isEnabled() && soundCheckBox.isSelected());
		// note.soundKey is set directly, so it takes this name even if the non-editable dropdown
		// cannot select it.
		restoreSoundButton.addActionListener(itemEvent -> {
			note.soundKey = "Notes notification default";
			soundCombo.setSelectedItem(note.soundKey);
		});
		if (!isSoundAvailable)
			restoreSoundButton.setToolTipText(soundUnavailabilityReason);

		addSoundButton.addActionListener(itemEvent -> {
			addSoundFiles();
		});

		notifyOnceCheckBox = new JCheckBox("Notify only once");
		// The box shows the inverse of shouldRepeatNotification.
		notifyOnceCheckBox.setSelected(!note.shouldRepeatNotification);
		notifyOnceCheckBox.setEnabled(isEnableNotification);
		// Only these two flags set the repeat controls' initial state; the listeners also require
		// sound to be available.
		final boolean isRepeatSoundEnabled = note.shouldRepeatNotification;

		// Re-enables the repeat controls only when sound is available, notifications are on and
		// repeating is wanted.
		notifyOnceCheckBox.addChangeListener(e -> {
			note.shouldRepeatNotification = !notifyOnceCheckBox.isSelected();
			boolean shouldRepeat = isSoundAvailable && notificationsCheckBox.isSelected() && note.shouldRepeatNotification;
			repeatSpinner.setEnabled(shouldRepeat);
			repeatLabel.setEnabled(shouldRepeat);
			secondsLabel.setEnabled(shouldRepeat);
		});

		boolean shouldRepeatNotification = isEnableNotification && isRepeatSoundEnabled;

		repeatLabel = new JLabel("Repeat in :");
		repeatLabel.setEnabled(shouldRepeatNotification);
		if (!isSoundAvailable)
			repeatLabel.setToolTipText(soundUnavailabilityReason);

		secondsLabel = new JLabel("seconds.");
		secondsLabel.setEnabled(shouldRepeatNotification);
		if (!isSoundAvailable)
			secondsLabel.setToolTipText(soundUnavailabilityReason);

		// The delay is shown in whole seconds. 2500 ms shows as 2, and any change writes seconds
		// times 1000 back.
		repeatSpinner = new JSpinner(new SpinnerNumberModel(note.delayBeforeRepeatingMs / 1000, 0, 99999, 1));
		repeatSpinner.setEnabled(shouldRepeatNotification);
		repeatSpinner.addChangeListener(e -> {
			note.delayBeforeRepeatingMs = ((SpinnerNumberModel) repeatSpinner.getModel()).getNumber().intValue() * 1000;
		});

		okButton = new JButton(new DialogAction(DialogButton.ok));
		cancelButton = new JButton(new DialogAction(DialogButton.cancel));
		deleteButton = new JButton(new DialogAction(DialogButton.delete));

		// Enter triggers OK when focus is outside the note area; the text area uses Enter to
		// insert a line break.
		getRootPane().setDefaultButton(okButton);

		// Checks availability on mouse release of OK and warns only if sound is wanted, with the
		// same transition rule as the Listen button.
		okButton.addMouseListener(new MouseAdapter() {
			boolean wasSoundAvailable = true;

			@Override
			public void mouseReleased(MouseEvent e) {
				boolean isSoundAvailable = SoundNotifier.getInstance().isSoundAvailable();
				if (wasSoundAvailable && !isSoundAvailable)
					warnIfSoundUnavailable(soundCheckBox.isSelected());
				wasSoundAvailable = isSoundAvailable;
			}
		});

		// New notes replace the saved default colors with a random pair; updateControls runs next
		// and paints the preview from it.
		if (isNewNote) {
			applyColors(null);
		}
	}

	/**
	 * The pair's first color is the background and its second the text color. Both go to the
	 * working note, the preview and the two color buttons; a null pair means a random preset.
	 */
	private void applyColors(ColorPair pair) {
		if (pair == null) {
			pair = BookmapUiDefaults.pickRandomColorPair();
		}
		note.backgroundColor = pair.getFirstColor();
		note.textColor = pair.getSecondColor();
		previewLabel.setBackground(pair.getFirstColor());
		previewLabel.setForeground(pair.getSecondColor());
		backgroundButton.setBackground(pair.getFirstColor());
		foregroundButton.setBackground(pair.getSecondColor());
	}

	/**
	 * Tabs sit at the top, a separator in the middle and the OK, CANCEL and DELETE row at the
	 * bottom; the constructor then packs to this size and fixes it.
	 */
	private void buildLayout() {
		JPanel outerPanel = (JPanel) this.getContentPane();
		outerPanel.setLayout(new BorderLayout());

		JTabbedPane tabbedPane = new JTabbedPane();
		// Leaves 30 px below the tabs before the separator.
		tabbedPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));
		tabbedPane.addTab("Input", createInputPanel());
		tabbedPane.addTab("Style", createStylePanel());
		tabbedPane.addTab("Notifications", createNotificationsPanel());

		outerPanel.add(tabbedPane, BorderLayout.NORTH);
		outerPanel.add(new JSeparator(), BorderLayout.CENTER);

		// One row of three equal cells with 20 px between the buttons.
		JPanel buttonsPanel = new JPanel(new GridLayout(1, 3, 20, 5));

		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		buttonsPanel.add(deleteButton);

		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(30, 20, 30, 20));

		outerPanel.add(buttonsPanel, BorderLayout.SOUTH);
	}

	/**
	 * Stacks price, note text and the templates button in rows 0 to 4; only the note text row
	 * takes extra space.
	 */
	private JComponent createInputPanel() {
		JPanel result = new JPanel(new GridBagLayout());
		result.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		GridBagConstraints c;

		c = new GridBagConstraints();
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(15, 3, 5, 5);
		result.add(priceLabel, c);

		c = new GridBagConstraints();
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 3, 5, 3);
		result.add(priceSpinner, c);

		c = new GridBagConstraints();
		c.gridy = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(15, 3, 5, 5);
		result.add(noteLabel, c);

		c = new GridBagConstraints();
		c.gridy = 3;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 0, 5, 0);
		c.weightx = 1;
		c.weighty = 1;
		// The scroll pane asks for a fixed 175x80 and takes all extra space through its weights.
		result.add(new JScrollPane(noteArea) {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(175, 80);
			};
		}, c);

		// Read while the layout is built rather than at click time; show later treats these as
		// offsets inside the clicked button.
		final int anchorX = getX();
		final int anchorY = getY();

		JButton templatesButton = new JButton("TEMPLATES");
		// A mouse click, not an action event, opens the popup, so it appears at the click source
		// with the fixed offsets.
		templatesButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mevent) {
				showTemplatesPopup(mevent.getComponent(), anchorX, anchorY);
			}

		});

		GridBagConstraints templatesButtonConstraints = new GridBagConstraints();
		templatesButtonConstraints.gridy = 4;
		templatesButtonConstraints.fill = GridBagConstraints.HORIZONTAL;
		templatesButtonConstraints.anchor = GridBagConstraints.NORTHWEST;
		templatesButtonConstraints.insets = new Insets(15, 3, 5, 5);
		result.add(templatesButton, templatesButtonConstraints);
		return result;
	}

	/**
	 * Hides the current popup and builds a new one, so template additions or deletions appear
	 * immediately.
	 */
	private void hideMenuAndShowTemplates(JPopupMenu popupMenu, Component invoker, int x, int y) {
		popupMenu.setVisible(false);
		showTemplatesPopup(invoker, x, y);
	}

	/**
	 * Builds a fresh popup on each call. The first rows hold the new-template controls; each
	 * stored template then adds a separator row and a row with a select radio, name, styled
	 * preview and DELETE.
	 */
	private void showTemplatesPopup(Component invoker, int x, int y) {
		final JPopupMenu popupMenu = new JPopupMenu();

		JPanel popupPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c;

		final Dimension imagePreferredSize = new Dimension(200, 80);

		JLabel addTemplateLabel = new JLabel("NEW TEMPLATE");
		final JCheckBox checkbox = new JCheckBox("Use style");
		checkbox.setSelected(true);

		// With empty note text, the suggested template name stays "New template".
		String templateName = "New template";
		if (!noteArea.getText().equals("")) {
			// Suggests the first space-separated word. "Breakout above range" gives "Breakout";
			// text starting with a space gives an empty name.
			templateName = noteArea.getText().split(" ", -1)[0];
			// Names over 10 characters are cut: "Resistancezone" becomes "Resistance...".
			if (templateName.length() > 10) {
				templateName = templateName.substring(0, 10) + "...";
			}
		}
		final IconTextFieldPanel nameField = new IconTextFieldPanel(new JTextField(templateName));
		nameField.setMaximumSize(imagePreferredSize);
		nameField.setToolTipText("Template name");

		JButton addTemplateButton = new JButton("ADD");
		// Saves the current text as a template. An empty name only flags the field and keeps the
		// popup open.
		addTemplateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String tempName = nameField.getText();
				String tempNote = noteArea.getText();
				if (tempName.equals("")) {
					nameField.setAttribute(MessageType.ERROR);
				} else {
					nameField.setAttribute(null);
					// With "Use style" ticked, the template also keeps the preview's background,
					// foreground and Swing alignment code.
					if (checkbox.isSelected()) {
						Color tempBackground = previewLabel.getBackground();
						Color tempForeground = previewLabel.getForeground();
						int tempAlignment = previewLabel.getHorizontalAlignment();
						CustomNoteTemplates.addTemplate(new CustomNoteTemplate(tempName, tempNote, tempBackground, tempForeground, Integer.valueOf(tempAlignment)));
					} else {
						CustomNoteTemplates.addTemplate(new CustomNoteTemplate(tempName, tempNote));
					}
					// The popup is rebuilt only after the template is stored, so the new entry is
					// listed.
					hideMenuAndShowTemplates(popupMenu, invoker, x, y);
				}
			}
		});

		// i tracks the next free grid row; the header uses rows 0 and 1.
		int i = 0;
		c = new GridBagConstraints();
		c.gridy = i++;
		c.gridx = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 5);
		popupPanel.add(addTemplateLabel, c);
		// c is reused here, so the name field, checkbox and ADD button keep BOTH fill and 5 px
		// insets.
		c.gridy = i;
		c.gridx = 1;
		c.gridwidth = 1;
		popupPanel.add(nameField, c);
		c.gridx = 2;
		popupPanel.add(checkbox, c);
		c.gridx = 3;
		popupPanel.add(addTemplateButton, c);

		// The group is local to this popup, so at most one template is selected per showing.
		ButtonGroup bGroup = new ButtonGroup();
		i++;

		for (final CustomNoteTemplate template : CustomNoteTemplates.getTemplates()) {
			JLabel label = new JLabel(template.getName());
			label.setPreferredSize(imagePreferredSize);

			final Integer alignment = template.getAlignment();
			// A null template alignment gives a plain text pane.
			JTextPane textArea = createPreviewPane(alignment);
			textArea.setText(template.getNote());

			JScrollPane scrollPane = new JScrollPane(textArea);
			scrollPane.setPreferredSize(imagePreferredSize);
			textArea.setEditable(false);

			final Color background = template.getBackground();
			// A template without colors keeps the pane's default colors.
			if (background != null) {
				scrollPane.setBackground(background);
				textArea.setBackground(background);
			}

			final Color foreground = template.getForeground();
			if (foreground != null) {
				textArea.setForeground(foreground);
			}

			final JButton dButton = new JButton("DELETE");
			// The radio carries a single space as its text; the label beside it shows the name.
			JRadioButton sButton = new JRadioButton(" ");

			c = new GridBagConstraints();
			c.gridy = i;
			c.gridwidth = 4;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(3, 3, 3, 3);
			popupPanel.add(new JSeparator(), c);
			i++;

			c = new GridBagConstraints();
			c.gridy = i;
			c.gridx = 0;
			c.insets = new Insets(3, 3, 3, 3);
			popupPanel.add(sButton, c);
			c.gridx = 1;
			popupPanel.add(label, c);
			c.gridx = 2;
			popupPanel.add(scrollPane, c);
			c.gridx = 3;
			popupPanel.add(dButton, c);
			i++;

			// Removes the template and rebuilds the popup to drop its row.
			dButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					CustomNoteTemplates.removeTemplate(template);
					hideMenuAndShowTemplates(popupMenu, invoker, x, y);
				}
			});

			// Item events fire on deselection too; only the newly selected template is applied.
			sButton.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					JRadioButton button = (JRadioButton) e.getSource();
					if (button.isSelected()) {
						// setText does not pass through processKeyEvent, so note.note is assigned
						// explicitly.
						noteArea.setText(template.getNote());
						note.note = template.getNote();
						// A template without style leaves alignment and colors unchanged. These
						// updates change the working note and controls but not the saved defaults.
						if (alignment != null) {
							if (alignment.equals(SwingConstants.CENTER)) {
								centerAlignButton.setSelected(true);
								rightAlignButton.setSelected(false);
								leftAlignButton.setSelected(false);
								note.alignment = Alignment.center;
							} else if (alignment.equals(SwingConstants.RIGHT)) {
								rightAlignButton.setSelected(true);
								centerAlignButton.setSelected(false);
								leftAlignButton.setSelected(false);
								note.alignment = Alignment.right;
							} else if (alignment.equals(SwingConstants.LEFT)) {
								leftAlignButton.setSelected(true);
								centerAlignButton.setSelected(false);
								rightAlignButton.setSelected(false);
								note.alignment = Alignment.left;
							}
							// The stored Swing code goes straight to the preview label.
							previewLabel.setHorizontalAlignment(alignment);
						}
						if (background != null) {
							Color tempBackground = template.getBackground();
							note.backgroundColor = tempBackground;
							previewLabel.setBackground(tempBackground);
							backgroundButton.setBackground(tempBackground);
						}
						if (foreground != null) {
							Color tempForeground = template.getForeground();
							note.textColor = tempForeground;
							previewLabel.setForeground(tempForeground);
							foregroundButton.setBackground(tempForeground);
						}
					}
				}
			});
			bGroup.add(sButton);
		}

		// The template list scrolls inside a fixed 565x250 area wrapped in a panel that forms the
		// popup's only item.
		JScrollPane sp = new JScrollPane(popupPanel);
		sp.setPreferredSize(new Dimension(565, 250));
		JPanel pan = new JPanel();
		pan.add(sp);
		popupMenu.add(pan);

		// Shows at the given offsets relative to the button that opened it.
		popupMenu.show(invoker, x, y);
	}

	/**
	 * Returns a text pane whose default paragraph style carries the template's alignment. A null
	 * alignment gives a plain pane, so template text shows unstyled.
	 */
	private JTextPane createPreviewPane(Integer alignment) {
		if (alignment != null) {
			StyleContext sc = new StyleContext();
			DefaultStyledDocument doc = new DefaultStyledDocument(sc);
			Style style = sc.getStyle(StyleContext.DEFAULT_STYLE);

			// Map the label alignment to the paragraph alignment
			int styleAlignment = StyleConstants.ALIGN_LEFT;
			// SwingConstants.RIGHT becomes ALIGN_RIGHT; any code other than CENTER or RIGHT stays
			// left-aligned.
			if (alignment.equals(SwingConstants.CENTER)) {
				styleAlignment = StyleConstants.ALIGN_CENTER;
			} else if (alignment.equals(SwingConstants.RIGHT)) {
				styleAlignment = StyleConstants.ALIGN_RIGHT;
			}

			// The default style of a private StyleContext is changed, so only this pane's document
			// picks up the alignment.
			StyleConstants.setAlignment(style, styleAlignment);

			return new JTextPane(doc);
		} else {
			return new JTextPane();
		}
	}

	/**
	 * Rows 0 to 3 hold the notification, offset, notify-once and repeat controls; rows 4 and 5
	 * hold the sound controls.
	 */
	private JComponent createNotificationsPanel() {
		JPanel result = new JPanel(new GridBagLayout());
		GridBagConstraints c;

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 5);
		result.add(notificationsCheckBox, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		result.add(offsetLabel, c);

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 0, 5, 5);
		result.add(offsetSpinner, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 5);
		result.add(notifyOnceCheckBox, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		result.add(repeatLabel, c);

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 0, 5, 5);
		result.add(repeatSpinner, c);

		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 0, 5, 5);
		result.add(secondsLabel, c);

		// When sound settings are hidden, the sound controls are still created and wired but never
		// placed.
		if (BuildFlags.soundSettingsHidden)
			return result;

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 5);
		result.add(soundCheckBox, c);

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 0, 5, 5);
		result.add(restoreSoundButton, c);

		// The Add button appears only when a sounds directory is configured, the same condition
		// addSoundFiles checks before opening its file dialog.
		if (BuildFlags.soundsDirectory != null) {
			c = new GridBagConstraints();
			c.gridx = 2;
			c.gridy = 4;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(5, 0, 5, 5);

			result.add(addSoundButton, c);
		}

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 5, 5, 5);
		result.add(soundCombo, c);

		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 5;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 0, 5, 5);
		result.add(listenButton, c);

		return result;
	}

	/**
	 * Stacks preview, alignment toggles, text color, background color and the random colors button
	 * on rows 0 to 8, with a full-width separator between each group.
	 */
	private JComponent createStylePanel() {
		JPanel result = new JPanel(new GridBagLayout());
		GridBagConstraints c;
		// Incremented before each new row, so row indexes follow the order of the add calls.
		int i = 0;

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = i;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 8, 0, 8);
		result.add(previewLabel, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		i += 1;
		c.gridy = i;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 0, 10, 0);
		result.add(new JSeparator(), c);

		c = new GridBagConstraints();
		c.gridx = 0;
		i += 1;
		c.gridy = i;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 8, 5, 5);
		result.add(alignLabel, c);
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = i;
		c.insets = new Insets(5, 0, 5, 5);
		result.add(leftAlignButton, c);
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = i;
		c.insets = new Insets(5, 0, 5, 5);
		result.add(centerAlignButton, c);
		c = new GridBagConstraints();
		c.gridx = 3;
		c.gridy = i;
		c.insets = new Insets(5, 0, 5, 13);
		result.add(rightAlignButton, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		i += 1;
		c.gridy = i;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 0, 10, 0);
		result.add(new JSeparator(), c);

		c = new GridBagConstraints();
		c.gridx = 0;
		i += 1;
		c.gridy = i;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 8, 5, 5);
		result.add(foregroundLabel, c);
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = i;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 8);
		result.add(foregroundButton, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		i += 1;
		c.gridy = i;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 0, 10, 0);
		result.add(new JSeparator(), c);

		c = new GridBagConstraints();
		c.gridx = 0;
		i += 1;
		c.gridy = i;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 8, 5, 5);
		result.add(backgroundLabel, c);
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = i;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 8);
		result.add(backgroundButton, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		i += 1;
		c.gridy = i;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 0, 10, 0);
		result.add(new JSeparator(), c);

		c = new GridBagConstraints();
		c.gridx = 0;
		i += 1;
		c.gridy = i;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 8, 5, 8);
		result.add(randomColorsButton, c);

		return result;
	}

	/**
	 * Cancel only disposes. OK and Delete change the note manager, then store it in the chart's
	 * custom notes under chartId, save the settings and dispose.
	 */
	private void handleDialogButton(DialogButton button) {
		NoteManager noteManager = chartAccess.getNote(ColumnType.CN, chartId);
		switch (button) {
		case ok:
			// A moved note is first removed from its original price: opened at 4980 and set to
			// 4981, the old entry at 4980 is removed and the note is put at 4981.
			if (note.price != price) {
				noteManager.removeNote(price);
			}
			// A note whose text was never set is stored with empty text instead of null.
			if (note.note == null) {
				note.note = "";
			}
			noteManager.putNote(note, true);
			break;
		// Returns before the settings update, so nothing is written to the note manager.
		case cancel:
			dispose();
			return;
		// Deletes at the price the dialog opened with, whatever the price spinner now shows.
		case delete:
			noteManager.removeNote(price);
			break;
		}
		chartSettings.getCustomNotes().update(chartId, noteManager);
		SettingsManager.getInstance().saveChartSettings(chartSettings);
		dispose();
	}

	/**
	 * Maps the note's alignment to the matching SwingConstants code for the preview label.
	 */
	private int alignmentToCode(Alignment alignment) {
		switch (alignment) {
		case center:
			return SwingConstants.CENTER;
		case left:
			return SwingConstants.LEFT;
		case right:
			return SwingConstants.RIGHT;
		}
		// The compiler needs a return after an enum switch statement; all three constants already
		// return above.
		return SwingConstants.CENTER;
	}

	/**
	 * Copies the working note's alignment and colors into the preview, the toggles and the color
	 * buttons; the controls must already exist.
	 */
	private void updateControls() {
		int alignment = alignmentToCode(note.alignment);
		previewLabel.setHorizontalAlignment(alignment);
		previewLabel.setForeground(note.textColor);
		previewLabel.setBackground(note.backgroundColor);

		leftAlignButton.setSelected(note.alignment == Alignment.left);
		centerAlignButton.setSelected(note.alignment == Alignment.center);
		rightAlignButton.setSelected(note.alignment == Alignment.right);

		foregroundButton.setBackground(note.textColor);
		backgroundButton.setBackground(note.backgroundColor);
	}

	/**
	 * Lets the user pick several sound files and registers each with the notifier. Each file's
	 * callbacks report the outcome as system text on the chart's provider.
	 */
	private void addSoundFiles() {
		if (BuildFlags.soundsDirectory == null) {
			Log.warn("loadSounds called when no sound path provided, ignoring");
			return;
		}
		// Native AWT file dialog, modal to this dialog, in load mode.
		FileDialog fileDialog = new FileDialog(this, "Select alert file...", FileDialog.LOAD);
		try {
			// If the canonical path fails, the warning is logged and the dialog opens at its
			// default directory.
			fileDialog.setDirectory(BuildFlags.soundsDirectory.toFile().getCanonicalPath());
			Log.infoFree("sounds directory", fileDialog.getDirectory());
		} catch (IOException e) {
			Log.warn("", e);
		}

		// Pre-fills the file name field with a .wav wildcard.
		fileDialog.setFile("*.wav");
		fileDialog.setMultipleMode(true);
		fileDialog.setVisible(true);
		// A cancelled dialog yields an empty array, so nothing is registered.
		for (File selectedFile : fileDialog.getFiles()) {
			soundManager.registerNewSoundFile(selectedFile, new FileStore() {
				// Assumes the chart's provider is a LiveChart.
				final LiveChart liveChart = (LiveChart) chartAccess.getProvider();

				@Override
				public void save(java.io.File file, boolean success) {
					// Reports a file that was rejected as not playable.
					if (success == false) {
						liveChart.sendSystemText("Sound file skipped" + selectedFile.getName() + "  - can not be played", SystemTextMessageType.UNCLASSIFIED,
								liveChart.getProviderType(chartAccess.getSymbol()));
					}
				}

				@Override
				public void load(java.io.File file) {
					// A successful load also rebuilds the dropdown so the new sound can be chosen.
					liveChart.sendSystemText("Sound file " + file.getName() + " was loaded", SystemTextMessageType.UNCLASSIFIED, liveChart.getProviderType(chartAccess.getSymbol()));
					refreshSoundList();
				}

				@Override
				public void saveAs(java.io.File file, String error) {
					liveChart.sendSystemText("Sound file " + file.getName() + " can not be loaded, reason: " + error, SystemTextMessageType.UNCLASSIFIED,
							liveChart.getProviderType(chartAccess.getSymbol()));
				}
			});
		}
	}

	/**
	 * Rebuilds the dropdown from the notifier's current names in place, keeping the previous
	 * selection if it still exists.
	 */
	private void refreshSoundList() {
		DefaultComboBoxModel model = (DefaultComboBoxModel) soundCombo.getModel();
		// Captured before clearing, because removing all elements also clears the selection.
		String currentSoundKey = (String) soundCombo.getSelectedItem();
		model.removeAllElements();
		boolean isCurrentSoundKeyValid = false;
		for (String soundKey : this.soundManager.getSoundNames()) {
			model.addElement(soundKey);
			if (soundKey.equals(currentSoundKey)) {
				isCurrentSoundKeyValid = true;
			}
		}
		soundCombo.setModel(model);
		soundCombo.invalidate();
		soundCombo.repaint();
		// Selection changes fire item events, so note.soundKey follows this selection or the
		// fallback.
		if (isCurrentSoundKeyValid) {
			soundCombo.setSelectedItem(currentSoundKey);
		} else {
			// If the fallback name is also missing, the non-editable combo leaves its selection
			// unchanged.
			soundCombo.setSelectedItem("Notes notification default");
		}
	}

	/**
	 * Posts a system message only when a sound alert is wanted and the notifier reports sound as
	 * unavailable right now.
	 */
	private void warnIfSoundUnavailable(boolean isSoundAlertWanted) {
		if (isSoundAlertWanted == true) {
			if (!SoundNotifier.getInstance().isSoundAvailable()) {
				LiveChart liveChart = (LiveChart) chartAccess.getProvider();
				liveChart.sendSystemText("Sound system suddenly became unavailable\n sound file won't be played", SystemTextMessageType.UNCLASSIFIED,
						liveChart.getProviderType(chartAccess.getSymbol()));
			}
		}
	}
}
