/*
 * Builds the replay control strip: a time slider on row 0 and, on row 1, controlPanel holding the
 * open-feed button, playback buttons, a date spinner and a pin toggle. TimeTracker callbacks
 * (onStart, onTime, onSeek, onEnd, onReset) drive the slider range, its loaded extent and the
 * spinner date. User moves on the slider or spinner go back through seekToDate to
 * RewindControls.seekTo. Buttons and hotkeys delegate to RewindControls, which is the MainPanel
 * cast. controlPanel is inline while pinned or before a feed starts; otherwise HoverDetector,
 * HoverListener and HoverTimerTask show it in the host's glass panel while the mouse hovers. lock
 * orders seeks from the tracker against seeks from the user.
 */
package velox.bookmap;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import velox.api.layer1.common.Log;
import velox.common.Utils;
import velox.gui.laf.newbookmap.enums.Placement;

public class RewindPanel extends JPanel implements TimeTracker.TimeListener, DateSpinner.FocusCallback{


    private static final Color separatorColor = TimerFactory.getUiColor("bookmap.separating_lines.color");

    private static final Color rewindBackground = TimerFactory.getUiColor("bookmap.rewind.background");

    private static final Dimension buttonSize = new Dimension(30, 30);

    /**
     * Taken by slider-driven seeks, by seekToDate and by onSeek, so a tracker position update
     * cannot interleave with a user seek.
     */
    private Object lock = new Object();
    /**
     * Set while a grown slider maximum is queued for the EDT, so updateSliderRange does not queue
     * another before that one is applied.
     */
    private volatile boolean resizePending = false;
    private RewindControls controls;
    private TimeTracker replayModel;

    public static interface RewindControls {
        void onOpenFeed();
        void onSpeedUp();
        void onSpeedDown();
        void onJump();
        void onStepBack();
        void onStepForward();
        void onPlayPause();
        void onReplayStart();
        void seekTo(long timeStamp);
        boolean isPlaying();
    }

    private final FeedGenerationSource feedSource;
    private final String instrumentName;

    private JButton openFeedButton, speedDownButton, speedUpButton;
    private JLabel timeLabel;
    private JButton playPauseButton, stepBackButton, stepForwardButton;
    private JButton jumpButton;

    private CalendarSpinnerModel dateModel;
    private DateSpinner timeSpinner;
    private SimpleDateFormat timeFormat;
    /**
     * Last known position in epoch milliseconds. seekToDate puts it back into the spinner when an
     * entered time is out of range.
     */
    private volatile long currentTimeMillis = 0;

    private LoadedRangeModel positionSlider;
    private TimeSlider rewindSlider;

    private JToggleButton pinButton;
    /**
     * controlPanel, hoverTimer and timeZoneSink are package-visible so the hover classes can show,
     * hide and schedule the panel.
     */
    JPanel controlPanel;
    private GridBagConstraints panelConstraints;
    /**
     * Pending delayed hover show, or null. HoverListener sets it, HoverTimerTask clears it on the
     * EDT, and mouse exit and removeNotify cancel it.
     */
    Timer hoverTimer = null;
    private HoverDetector hoverDetector;
    WindowContentPanel timeZoneSink;

    public RewindPanel(TimeTracker timeTracker,
            MainPanel mp, FeedGenerationSource feedSource) {

        this.replayModel = timeTracker;
        // Registration comes before the UI is built. updateSliderRange returns early until
        // initialized is set further down.
        replayModel.setListener(this);
        this.timeZoneSink = mp.getHost();

        this.feedSource = feedSource;

        // mp must also be a ReplayPanel. Its formatted speed text is used only to size the time
        // label.
        ReplayPanel rp = (ReplayPanel) mp;
        instrumentName = rp.formatZoom(rp.getSpeed());

        // When mp does not implement RewindControls, the cast fails and controls stays null. Every
        // button, hotkey, seek and onReplayStart call goes through controls.
        try {
            // attempting cast may fail
            this.controls = (RewindControls) mp;
        } catch (ClassCastException e) {
        }


        // One column. Row 0 holds the slider at its fixed height, and row 1 holds controlPanel,
        // which takes all extra height.
        GridBagLayout middleLayout = new GridBagLayout();
        middleLayout.columnWidths = new int[] { 0, 0 };
        middleLayout.rowHeights = new int[] { 0, 0, 0 };
        middleLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
        middleLayout.rowWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
        this.setLayout(middleLayout);

        this.controlPanel = new JPanel();
        controlPanel.setBackground(rewindBackground);

        // Kept in a field so updatePinVisibility can re-add controlPanel to row 1 each time it
        // becomes inline.
        this.panelConstraints = new GridBagConstraints();
        panelConstraints.fill = GridBagConstraints.BOTH;
        panelConstraints.gridx = 0;
        panelConstraints.gridy = 1;

        controlPanel.setLayout(new GridBagLayout());



        JLabel begin = new JLabel("N/A");
        JLabel end = new JLabel("N/A");
        this.rewindSlider = new TimeSlider(begin, end);
        rewindSlider.setName("rewind-control-slider");
        // Width 1 combined with fill BOTH lets the slider's width come from the column. The height
        // stays at 15 px.
        rewindSlider.setPreferredSize(new Dimension(1, 15));
        rewindSlider.setMinimumSize(new Dimension(1, 15));
        positionSlider = new LoadedRangeModel(rewindSlider, 0, 0, 0, 10);
        rewindSlider.setModel(positionSlider);
        rewindSlider.bindModel(positionSlider);
        rewindSlider.setBackground(rewindBackground);
        rewindSlider.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, separatorColor));
        // Only ModelChangeEvents that list "new value" cause a seek. The model value is an offset
        // in seconds from firstSecond, which seekToSecond turns back into a date.
        positionSlider.setChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if(e instanceof ModelChangeEvent) {
                    ModelChangeEvent me = (ModelChangeEvent) e;
                    if(me.changes.contains("new value")) {
                        synchronized(lock) {
                            seekToSecond(((LoadedRangeModel) e.getSource()).getValue());
                        }
                    }
                }
            }
        });

        // Slider and controlPanel are watched together, so moving between them counts as one
        // hover. The detector only receives events between addNotify and removeNotify.
        this.hoverDetector = new HoverDetector(new HoverListener(this), rewindSlider, controlPanel);

        // These empty listeners enable mouse events on the two components, so enter and exit
        // events are delivered with them as source for the detector to see.
        rewindSlider.addMouseListener(new MouseAdapter() {
        });
        controlPanel.addMouseListener(new MouseAdapter() {
        });

        // Glue in columns 1 and 9, each with weightx 3, takes most of the spare width. This
        // centres the buttons in columns 2 to 8 between the open-feed button in column 0 and the
        // spinner and pin in columns 10 and 11.
        GridBagConstraints gbc_vertical_glue = new GridBagConstraints();
        gbc_vertical_glue.gridy = 0;
        gbc_vertical_glue.fill = GridBagConstraints.BOTH;
        gbc_vertical_glue.weightx = 3;
        gbc_vertical_glue.gridx = 1;
        controlPanel.add(Box.createHorizontalGlue(), gbc_vertical_glue);

        gbc_vertical_glue.gridx = 9;
        controlPanel.add(Box.createHorizontalGlue(), gbc_vertical_glue);


        GridBagConstraints gbcRewindSlider = new GridBagConstraints();
        gbcRewindSlider.anchor = GridBagConstraints.CENTER;
        gbcRewindSlider.fill = GridBagConstraints.BOTH;
        gbcRewindSlider.gridx = 0;
        gbcRewindSlider.gridy = 0;
        this.add(rewindSlider, gbcRewindSlider);


        openFeedButton = ReplayButtons.createLoadFileButton();
        openFeedButton.addActionListener(l -> controls.onOpenFeed());
        GridBagConstraints gbcOpenFeedButton = new GridBagConstraints();
        gbcOpenFeedButton.insets = new Insets(5, 10, 5, 10);
        gbcOpenFeedButton.anchor = GridBagConstraints.CENTER;
        gbcOpenFeedButton.fill = GridBagConstraints.BOTH;
        gbcOpenFeedButton.weightx = 1;
        gbcOpenFeedButton.gridx = 0;
        gbcOpenFeedButton.gridy = 0;
        controlPanel.add(openFeedButton, gbcOpenFeedButton);

        stepBackButton = ReplayButtons.createStopButton();
        stepBackButton.addActionListener(
                l -> controls.onStepBack());
        stepBackButton.setPreferredSize(buttonSize);
        GridBagConstraints gbcRewindBackButton = new GridBagConstraints();
        gbcRewindBackButton.insets = new Insets(5, 0, 5, 5);
        gbcRewindBackButton.anchor = GridBagConstraints.CENTER;
        gbcRewindBackButton.gridx = 2;
        gbcRewindBackButton.gridy = 0;
        gbcRewindBackButton.ipadx = 5;
        controlPanel.add(stepBackButton, gbcRewindBackButton);

        speedDownButton = ReplayButtons.createSlowerButton();
        speedDownButton.addActionListener(
                l -> controls.onSpeedDown());
        speedDownButton.setPreferredSize(buttonSize);
        GridBagConstraints gbcSpeedDownBtn = new GridBagConstraints();
        gbcSpeedDownBtn.insets = new Insets(5, 0, 5, 5);
        gbcSpeedDownBtn.anchor = GridBagConstraints.CENTER;
        gbcSpeedDownBtn.gridx = 3;
        gbcSpeedDownBtn.gridy = 0;
        controlPanel.add(speedDownButton, gbcSpeedDownBtn);

        // The width is the larger of the 30 px button width and the instrumentName text width plus
        // 5. For example, text 52 px wide gives a 57 px label.
        timeLabel = ReplayButtons.createSpeedLabel(speedDownButton.getPreferredSize().height);
        int iw = timeLabel.getFontMetrics(timeLabel.getFont()).stringWidth(instrumentName);
        timeLabel.setPreferredSize(new Dimension(Math.max(buttonSize.width, iw  + 5), buttonSize.height));
        GridBagConstraints gbcTimeLabel = new GridBagConstraints();
        gbcTimeLabel.insets = new Insets(5, 0, 5, 5);
        gbcTimeLabel.anchor = GridBagConstraints.CENTER;
        gbcTimeLabel.gridx = 4;
        gbcTimeLabel.gridy = 0;
        gbcTimeLabel.ipadx = 5;
        controlPanel.add(timeLabel, gbcTimeLabel);


        speedUpButton = ReplayButtons.createFasterButton();
        speedUpButton.addActionListener(
                l -> controls.onSpeedUp());
        speedUpButton.setPreferredSize(buttonSize);
        GridBagConstraints gbcSpeedUpBtn = new GridBagConstraints();
        gbcSpeedUpBtn.insets = new Insets(5, 0, 5, 5);
        gbcSpeedUpBtn.anchor = GridBagConstraints.CENTER;
        gbcSpeedUpBtn.gridx = 5;
        gbcSpeedUpBtn.gridy = 0;
        gbcSpeedUpBtn.ipadx = 5;
        controlPanel.add(speedUpButton, gbcSpeedUpBtn);

        jumpButton = ReplayButtons.createSpeedX1Button();
        jumpButton.addActionListener(
                l -> controls.onJump());
        jumpButton.setPreferredSize(buttonSize);
        GridBagConstraints gbcJumpBtn = new GridBagConstraints();
        gbcJumpBtn.insets = new Insets(5, 0, 5, 5);
        gbcJumpBtn.anchor = GridBagConstraints.CENTER;
        gbcJumpBtn.gridx = 6;
        gbcJumpBtn.gridy = 0;
        gbcJumpBtn.ipadx = 5;
        controlPanel.add(jumpButton, gbcJumpBtn);

        playPauseButton = ReplayButtons.createPausePlayButton();
        playPauseButton.addActionListener(
                l -> controls.onPlayPause());
        playPauseButton.setPreferredSize(buttonSize);
        GridBagConstraints gbcplayPauseBtn = new GridBagConstraints();
        gbcplayPauseBtn.insets = new Insets(5, 0, 5, 5);
        gbcplayPauseBtn.anchor = GridBagConstraints.CENTER;
        gbcplayPauseBtn.gridx = 7;
        gbcplayPauseBtn.gridy = 0;
        gbcplayPauseBtn.ipadx = 5;
        controlPanel.add(playPauseButton, gbcplayPauseBtn);

        stepForwardButton = ReplayButtons.createSkipButton();
        stepForwardButton.addActionListener(
                l -> controls.onStepForward());
        stepForwardButton.setPreferredSize(buttonSize);
        GridBagConstraints gbcSkipFrBtn = new GridBagConstraints();
        gbcSkipFrBtn.insets = new Insets(5, 0, 5, 5);
        gbcSkipFrBtn.anchor = GridBagConstraints.CENTER;
        gbcSkipFrBtn.gridx = 8;
        gbcSkipFrBtn.gridy = 0;
        gbcSkipFrBtn.ipadx = 5;
        controlPanel.add(stepForwardButton, gbcSkipFrBtn);

        this.dateModel = new CalendarSpinnerModel();
        this.timeSpinner = new DateSpinner(dateModel, "dd-MMM-yyyy HH:mm:ss.SSS (zzz)", 23, this);
        timeSpinner.setName("rewind-spinner");
        // The editor's format is kept so setTimeZone can change the zone in which the spinner
        // shows dates.
        this.timeFormat = ((JSpinner.DateEditor) timeSpinner.getEditor()).getFormat();
        // A change to the spinner's date model is handed to seekToDate. That method range-checks
        // the date and either seeks or restores the last position.
        dateModel.registerListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                seekToDate((Date) timeSpinner.getValue());
            }
        });
        GridBagConstraints gbcJumpToSpinner = new GridBagConstraints();
        gbcJumpToSpinner.insets = new Insets(5, 0, 5, 5);
        gbcJumpToSpinner.anchor = GridBagConstraints.CENTER;
        gbcJumpToSpinner.fill = GridBagConstraints.BOTH;
        gbcJumpToSpinner.weightx = 1;
        gbcJumpToSpinner.gridx = 10;
        gbcJumpToSpinner.gridy = 0;
        controlPanel.add(timeSpinner, gbcJumpToSpinner);


        this.pinButton = new JToggleButton();
        pinButton.setIcon(IconLoader.loadIcon("resources/icons/buttons/pin.png", ColorManager.getInstance()
                .getColor("bookmap.instrument_tab.default.color"), IconLoader.IconStyle.DEFAULT, BuildFlags.iconColor));

        pinButton.setRolloverIcon(IconLoader.loadIcon("resources/icons/buttons/pin.png",
                ColorManager.getInstance().getColor("bookmap.instrument_tab.hover.color"),
                IconLoader.IconStyle.DEFAULT, BuildFlags.iconColor));

        pinButton.setSelectedIcon(IconLoader.loadIcon("resources/icons/buttons/pin.png", ColorManager
                .getInstance().getColor("bookmap.rewind_panel_pin_hover.color"), IconLoader.IconStyle.DEFAULT,
                BuildFlags.iconColor));

        BuildFlags.placementBinder.accept(pinButton, Placement.INDICATORS_CONFIG);
        pinButton.setRolloverEnabled(true);
        pinButton.setPreferredSize(buttonSize);

        GridBagConstraints gbcPinBtn = new GridBagConstraints();
        gbcPinBtn.anchor = GridBagConstraints.LINE_END;
        gbcPinBtn.fill = GridBagConstraints.BOTH;
        gbcPinBtn.insets = new Insets(5, 0, 5, 10);
        gbcPinBtn.weightx = 1;
        gbcPinBtn.gridx = 11;
        gbcPinBtn.gridy = 0;
        controlPanel.add(pinButton, gbcPinBtn);

        // The pin state is saved to the replay settings first, because updatePinVisibility reads
        // it back from there through shouldShowPanel.
        pinButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                SettingsManager.getInstance().getGeneralSettings()
                        .getReplaySettings().getRewindPanelSettings().setPinned(pinButton.isSelected());
                updatePinVisibility();
            }
        });


        // This must run after timeSpinner and timeFormat exist, since the saved time zone is
        // applied to them.
        initPinState();

        this.initialized = true;
        timeZoneSink.setMiddlePanel(this);

        // The first three hotkeys go through doClick, so a disabled button ignores them.
        // Play/pause calls controls directly and works even while the buttons are disabled.
        HotkeyManager.register("REWIND_SPEED_DOWN", timeZoneSink, new KeyBinding(HotkeyManager.keyComma,
                (list, keyStroke) -> speedDownButton.doClick(0)));
        HotkeyManager.register("REWIND_SPEED_UP", timeZoneSink, new KeyBinding(HotkeyManager.keyPeriod,
                (list, keyStroke) -> speedUpButton.doClick(0)));
        HotkeyManager.register("OPEN_FEED_FILE", timeZoneSink, new KeyBinding(HotkeyManager.keyCtrlO,
                (list, keyStroke) -> openFeedButton.doClick(0)));
        HotkeyManager
                .register("REWIND_PLAY_PAUSE", timeZoneSink,
                        new KeyBinding(HotkeyManager.keySpace, (list, keyStroke) -> controls.onPlayPause()));
    }

    private void initPinState() {
        pinButton.setSelected(SettingsManager.getInstance().getGeneralSettings().getReplaySettings()
                .getRewindPanelSettings().isPinned());
        updatePinVisibility();

        setTimeZone(SettingsManager.getInstance()
                .getGeneralSettings().getTimeZoneSettings().getDateTimeZone().toTimeZone());
    }

    /**
     * When inline, any glass-panel copy is cleared and controlPanel is put back in row 1.
     * Otherwise it is removed and appears only through the hover path.
     */
    protected void updatePinVisibility() {
            if (shouldShowPanel()) {
                timeZoneSink.showGlassPanel(null);
                add(controlPanel, panelConstraints);
                revalidate();
            } else {
                remove(controlPanel);
                revalidate();
            }
    }

    /**
     * True when pinned or when no feed has started. Before the first onStart the controls are
     * therefore always inline, whatever the pin state.
     */
    final boolean shouldShowPanel() {
            return SettingsManager.getInstance().getGeneralSettings()
                  .getReplaySettings().getRewindPanelSettings().isPinned() || !feedStarted;
    }

    public void setTimeLabelText(String text) {
        timeLabel.setText(text);
    }

    /**
     * The open-feed and pin buttons are left enabled.
     */
    public void setControlsEnabled(boolean enabled) {
        speedUpButton.setEnabled(enabled);
        speedDownButton.setEnabled(enabled);
        stepBackButton.setEnabled(enabled);
        stepForwardButton.setEnabled(enabled);
        timeLabel.setEnabled(enabled);
        jumpButton.setEnabled(enabled);
        playPauseButton.setEnabled(enabled);
        timeSpinner.setEnabled(enabled);
        rewindSlider.setEnabled(enabled);
    }

    public JButton getPlayPauseButton() {
        return playPauseButton;
    }

    /**
     * All second values are epoch seconds truncated from nanoseconds. Slider positions are offsets
     * from firstSecond.
     */
    private volatile int maxSecond = 0;
    private volatile int currentSecond = 0;
    private volatile int firstSecond = 0;
    private volatile long lastNanos = 0;
    private volatile long firstNanos = 0;

    /**
     * Tracks the newest time seen as maxSecond, never below firstSecond. For example,
     * 12_500_000_000 ns gives 12. The slider's range and loaded extent then follow.
     */
    @Override
    public void onTime(long nanosecond) {
        this.lastNanos = nanosecond;
        maxSecond = Math.max((int) (nanosecond / TimeUnit.SECONDS.toNanos(1)),
                firstSecond);
        updateSliderRange();
    }

    /**
     * Ignored while playing unless forced, and while the user drags the slider. value stays null
     * when the slider already shows that offset, which avoids a redundant update. Example:
     * 15_250_000_000 ns with firstSecond 11 gives currentSecond 15, slider 4 and 15250 ms. Values
     * are computed under lock, and the widgets are updated later on the EDT.
     */
    @Override
    public void onSeek(long nanosecond, boolean force) {
        synchronized (lock) {

            if (controls.isPlaying() && !force) {
                return;
            }

            if (rewindSlider.getValueIsAdjusting()) {
                return;
            }

            this.currentSecond = (int) (nanosecond / TimeUnit.SECONDS.toNanos(1));
            Integer value = ((currentSecond - firstSecond) != rewindSlider.getValue())
                    ? ((currentSecond - firstSecond)) : null;
            this.currentTimeMillis = nanosecond / TimeUnit.MILLISECONDS.toNanos(1);
            Integer valueFinal = value;
            Date date = new Date(currentTimeMillis);
            SwingUtilities.invokeLater(() -> {
                if (valueFinal != null) {
                    positionSlider.applyValue(valueFinal, false);
                }

                dateModel.setDateInternal(date, true);
            });
        }
    }

    /**
     * The feed id is captured now and checked on the EDT. An end arriving from a feed that has
     * since been replaced is logged rather than resizing the slider for the new one.
     */
    @Override
    public void onEnd() {
        long generation = feedSource.currentFeedId();
        SwingUtilities.invokeLater(() -> {
            if(generation == feedSource.currentFeedId()) {
                rewindSlider.setExtent(0);
                rewindSlider.setMaximum(maxSecond - firstSecond);
                rewindSlider.setMinimum(0);
            } else {
                Log.info("onFinished for slider params called but feed generation differs, ignoring "+generation+" vs "+feedSource.currentFeedId());
            }
        });
        updateSliderRange();
    }

    /**
     * Ignored until initialized. len is the loaded span in seconds.
     */
    private void updateSliderRange() {
        if(!initialized)return;
        int len = maxSecond - firstSecond;
            if(!resizePending) {
                // The maximum only grows, by doubling from at least 1. For example, a maximum of 0
                // and len 5 go 1, 2, 4, 8, so the maximum becomes 8.
                if(len > rewindSlider.getMaximum()) {
                    // grow the maximum by doubling until the loaded range fits
                    int newMaximum = rewindSlider.getMaximum();
                    if(newMaximum == 0) newMaximum = 1;
                    while(len > newMaximum) {
                        newMaximum *= 2;
                    }
                    final int finalMaximum = newMaximum;
                    resizePending = true;
                    SwingUtilities.invokeLater(() -> {
                        rewindSlider.setMaximum(finalMaximum);
                        resizePending = false;
                    });
                }
            }

            // The loaded extent is pushed to the EDT only when it differs from len.
            int currentLoaded = positionSlider.getLoaded();

            if(currentLoaded != len) {
                SwingUtilities.invokeLater(() -> positionSlider.setLoaded(len));
            }
    }

    /**
     * Converts a slider offset to epoch milliseconds in the spinner. For example, offset 4 with
     * firstSecond 11 gives 15000 ms.
     */
    private void seekToSecond(int i) {
        this.timeSpinner.setValue(new Date(TimeUnit.SECONDS.toMillis((i + firstSecond))));
    }

    private boolean initialized = false;
    private boolean feedStarted = false;

    /**
     * The slider's offset becomes firstSecond, and feedStarted moves the controls to hover mode
     * unless pinned.
     */
    @Override
    public void onStart(long nanosecond) {
        this.firstNanos = nanosecond;
        // The plus one makes offset 0 the first whole second after the start. For example, a start
        // at 10.3 s gives firstSecond 11.
        this.firstSecond = (int) (nanosecond / TimeUnit.SECONDS.toNanos(1)) + 1;
        this.initialized = true;
        feedStarted = true;
        updatePinVisibility();

        positionSlider.setOffset(firstSecond);
        // This applies an end time that setEndTime stored before the start was known. For example,
        // an end at 40.2 s with firstSecond 11 gives (40.2-11) truncated to 29, plus 1, so a
        // maximum of 30.
        if (endNanos > firstSecond * TimeUnit.SECONDS.toNanos(1) && firstSecond != 0) {
            positionSlider.setMaximum((int) ((endNanos - TimeUnit.SECONDS.toNanos(firstSecond)) / TimeUnit.SECONDS.toNanos(1) + 1));
        }
    }

    /**
     * Converts the spinner's millisecond date to nanoseconds and seeks only inside [firstNanos,
     * lastNanos].
     */
    private void seekToDate(Date value) {
        synchronized (lock) {
            long asMillis = value.getTime();
            long asNanos = TimeUnit.MILLISECONDS.toNanos(asMillis);
            // Outside the played range, the spinner is reset to the last position and no seek is
            // sent.
            if(asNanos < firstNanos || asNanos > lastNanos) {
                Log.info("Wrong time entered: "+value);
                timeSpinner.setValue(new Date(currentTimeMillis));
                return;
            }
            controls.seekTo(asNanos);
            currentTimeMillis = asMillis;
        }
    }

    /**
     * Set by setEndTime, cleared by onReset, and used by onStart when the end is known first.
     */
    private long endNanos;
    public void setEndTime(long nsec) {
        this.endNanos = nsec;
        // Applied only once a start is known (firstNanos nonzero) and the end lies after it.
        // Otherwise onStart applies it later with the same formula.
        if (nsec > firstNanos && firstNanos != 0) {
            positionSlider.setMaximum((int) ((nsec - TimeUnit.SECONDS.toNanos(firstSecond)) / TimeUnit.SECONDS.toNanos(1) + 1));
        }
    }

    /**
     * Clears all time state and the slider model, then registers with the tracker again.
     * initialized stays false until the next onStart. feedStarted is not cleared, so the controls
     * keep their hover placement.
     */
    @Override
    public void onReset() {
        this.initialized = false;
        this.maxSecond = 0;
        this.currentSecond = 0;
        this.firstSecond = 0;
        this.lastNanos = 0;
        this.firstNanos = 0;
        this.endNanos = 0;
        this.positionSlider.reset();
        this.replayModel.setListener(this);
    }

    /**
     * The slider and the spinner format get the same zone. refresh then redraws the spinner text
     * in it.
     */
    public void setTimeZone(TimeZone zone) {
        this.rewindSlider.setTimeZone(zone);
        this.timeFormat.setTimeZone(zone);
        this.timeSpinner.refresh();
    }

    public interface FeedGenerationSource {
        long currentFeedId();
    }

    @Override
    public void onReplayStart() {
        controls.onReplayStart();
    }

    /**
     * The global mouse listener is installed only while the panel is displayable.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        Toolkit.getDefaultToolkit().addAWTEventListener(hoverDetector, AWTEvent.MOUSE_EVENT_MASK);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        Toolkit.getDefaultToolkit().removeAWTEventListener(hoverDetector);
        // Cancels a pending hover show so it cannot fire after the panel is removed.
        if (hoverTimer != null) {
            hoverTimer.cancel();
        }
    }

}
