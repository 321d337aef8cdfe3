/*
 * Main window panel for replaying a recorded feed. The rewind-control callbacks go to private
 * helpers that act on the provider, most of them casting it to BookmapReplayProvider, and the
 * paused flag picks the play/pause button's icon and tooltip. setActive sets playing and paused as
 * opposites and enables or disables the playback controls. The constructor registers the panel as
 * a time listener through Utils.scheduleCallback, and onTime forwards the provider's current feed
 * time to the controls while followTime is on.
 */
package velox.bookmap;

import java.io.IOException;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import velox.api.layer1.common.Log;
import velox.common.Utils;

public class ReplayPanel extends MainPanel implements RewindPanel.RewindControls, DateSpinner.FocusCallback, Utils.TimeListener {
    protected boolean followTime = true;

    private boolean playing;
    private boolean paused = false;
    private ImageIcon pauseIcon;
    private ImageIcon resumeIcon;

    /**
     * Stays false until the constructor has tried to load both icons, so setActive restyles the
     * button only after that.
     */
    private boolean playButtonReady = false;

    protected JLabel statusLabel = new JLabel("Select feed file...");

    public ReplayPanel(final BookmapApi api, final WindowContentPanel contentPanel) {
        super(api, contentPanel);
        this.windowHost.setTitle(BrandingUtils.appName + " Replay");
        this.menuBar.add(Box.createHorizontalGlue());
        this.menuBar.finishLayout();
        this.defaultPlatformName = "Replay";

        Utils.scheduleCallback(this, 1000L, 100L, "Feed time GUI updater");

        // A failed load leaves that icon null, and the button then shows no icon in that state.
        try {
            this.resumeIcon = new ImageIcon(IconLoader.load("resources/icons/replay/newlf/play-ico.png", BuildFlags.iconColor));
            this.pauseIcon = new ImageIcon(IconLoader.load("resources/icons/replay/newlf/pause-ico.png", BuildFlags.iconColor));
        } catch (IOException e) {
            // Ignore
        }

        this.playButtonReady = true;
        // Applies the initial state: playing is still false, so paused becomes true and the button
        // offers Resume.
        this.setActive(this.playing);
    }

    @Override
    public void subscribeInstrument(final String alias) {
        super.subscribeInstrument(alias);
    }

    @Override
    public void setActive(boolean isActive) {
        this.playing = isActive;
        this.paused = !isActive;
        if (this.playButtonReady) this.updatePlayButton();
        // Like every other use of pqHandler in this class, this is skipped while it is null.
        if (this.pqHandler != null) {
            this.pqHandler.setControlsEnabled(isActive);
        }
    }

    private void stopReplay() {
        this.provider.start();
        this.paused = true;
        this.updatePlayButton();
    }

    private void stepBack() {
        ((BookmapReplayProvider) this.provider).skipToNextEvent();
    }

    /**
     * Does nothing until the provider is started. When paused it resumes; otherwise it pauses and
     * at once shows the current feed time, so the label matches the stopped position. In both
     * cases the flag flips and the button is restyled.
     */
    private void togglePlayPause() {
        if (this.provider.isStarted()) {
            if (this.paused) {
                Log.info("Pause play button: resume");
                ((BookmapReplayProvider) this.provider).resumeReplay();
            } else {
                Log.info("Pause play button: pause");
                ((BookmapReplayProvider) this.provider).pauseReplay();
                this.showFeedTime(this.provider.getCurrentTime());
            }
            this.paused = !this.paused;
            this.updatePlayButton();
        }
    }

    private void speedDown() {
        ((BookmapReplayProvider) this.provider).onSpeedDown();
    }

    private void speedUp() {
        ((BookmapReplayProvider) this.provider).onSpeedUp();
    }

    private void resetSpeed() {
        ((BookmapReplayProvider) this.provider).resetSpeed();
    }

    private void openFeedFile() {
        final JFrame frame = this.getFrame();

        if (this.provider instanceof BookmapReplayProvider) {
            ((BookmapReplayProvider) this.provider).openFileDialog(frame);
        }
    }

    @Override
    public void onValue(double value) {
        this.forwardMessage(this.formatZoom(value));
    }

    /**
     * Example: 2.0 gives "X2", 0.9995 gives "X1", and 0.25 gives "X1/4"; the 0.001 margin sends
     * values just under 1 to the whole-number form rather than "X1/1".
     */
    public String formatZoom(double value) {
        StringBuilder builder = new StringBuilder();
        if (value > (double) 1 - 0.001) {
            builder.append("X").append(Math.round(value));
        } else {
            builder.append("X").append("1/").append(Math.round(1 / value));
        }
        return builder.toString();
    }

    public double getSpeed() {
        return ((BookmapReplayProvider) this.provider).getMaxReplaySpeed();
    }

    private void forwardMessage(String msg) {
        if (this.pqHandler != null) {
            this.pqHandler.setTimeLabelText(msg);
        }
    }

    private void updatePlayButton() {
        if (this.pqHandler != null) {
            this.styleButton(this.pqHandler.getPlayPauseButton());
        }
    }

    /**
     * Paused shows the play icon with "Resume"; running shows the pause icon with "Pause".
     */
    private void styleButton(final JButton b) {
        b.setToolTipText(this.paused ? "Resume" : "Pause");
        b.setIcon(this.paused ? this.resumeIcon : this.pauseIcon);
        BookmapUiDefaults.applyFilteredIcons(b);
    }

    @Override
    public void showFeedTime(long time) {
        if (this.pqHandler != null) {
            this.pqHandler.onSeek(time, false);
        }
    }

    @Override
    public void openFeed() {
        this.openFeedFile();
    }

    @Override
    public void hideWindow() {
        BrandingUtils.showAbout(this.getFrame());
    }

    /**
     * A feed time of 0 is not shown, so the label keeps its text until the provider reports a
     * time.
     */
    @Override
    public void onTime(final long currentTime) {
        if (this.followTime && this.provider != null) {
            long feedTime = this.provider.getCurrentTime();
            if (feedTime != 0L) this.showFeedTime(feedTime);
        }
    }

    /**
     * Turning following on also puts the charts into replaying mode; turning it off leaves the
     * charts unchanged.
     */
    public void setFollowTime(boolean followTime) {
        this.followTime = followTime;
        if (followTime) {
            this.chartsManager.setReplaying(true);
        }
    }

    @Override
    public void reloadSettings() {
        super.reloadSettings();

        // The time zone comes from the general settings and is passed on to the playback controls.
        TimeZone timeZone = SettingsManager.getInstance().getGeneralSettings().getTimeZoneSettings().getDateTimeZone().toTimeZone();

        if (this.pqHandler != null) {
            this.pqHandler.setTimeZone(timeZone);
        }
    }

    @Override
    public void onOpenFeed() {
        this.openFeedFile();
    }

    @Override
    public void onSpeedUp() {
        this.speedUp();
    }

    @Override
    public void onSpeedDown() {
        this.speedDown();
    }

    @Override
    public void onJump() {
        this.resetSpeed();
    }

    @Override
    public void onStepBack() {
        this.stopReplay();
    }

    @Override
    public void onStepForward() {
        this.stepBack();
    }

    @Override
    public void onPlayPause() {
        this.togglePlayPause();
    }

    @Override
    public void onReplayStart() {
        if (!this.initialized) return;

        // Forces the paused state so that a newly started replay waits for play; before
        // initialization the call is ignored.
        if (!this.paused) {
            ((BookmapReplayProvider) this.provider).pauseReplay();
            this.paused = true;
        }

        this.updatePlayButton();
    }

    @Override
    public void seekTo(long t) {
        this.provider.setTime(t);
    }

    @Override
    public boolean isPlaying() {
        return this.paused;
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        // The replay window starts with its charts marked disconnected and their panels disabled.
        this.chartsManager.setConnected(false);
        this.chartsManager.setPanelsEnabled(false);
    }

    @Override
    protected void initialize() {
        throw new RuntimeException("Add button in replay?");
    }

    @Override
    public void abortAction() {
        Utils.openInBrowser(AppVersion.current().releaseNotesUrl());
    }
}
