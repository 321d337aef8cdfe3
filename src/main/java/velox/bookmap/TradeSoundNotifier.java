/*
 * Plays the default trade notification sound through the shared SoundNotifier when the notifier is
 * not muted and no earlier playback has failed. A playback error sets a failed flag that is never
 * reset, so after one error this notifier stays disabled. The error callback is the only one that
 * acts; the other callbacks do nothing.
 */
package velox.bookmap;

import velox.api.layer1.common.Log;

public class TradeSoundNotifier {

    private final String description;
    private final SoundNotifier soundPlayer;
    private volatile boolean muted;
    /**
     * Written from the playback error callback, possibly on another thread, hence volatile.
     */
    private volatile boolean failed = false;

    public TradeSoundNotifier(boolean muted) {
        this("On trade notification default", muted);
    }

    public TradeSoundNotifier() {
        this("On trade notification default", false);
    }

    public TradeSoundNotifier(String description, boolean muted) {
        this.muted = false;
        this.description = description;
        this.muted = muted;
        soundPlayer = SoundNotifier.getInstance();
    }

    public void playSound() {
        if (isEnabled()) {
            if (soundPlayer.isSoundAvailable()) {
                // The sound is always requested by the fixed default text, whatever description
                // was given; description appears only in the warning.
                soundPlayer.playSound("On trade notification default", new PlaybackListener() {
                    @Override
                    public void onStart(SoundEvent soundEvent) {
                        //don't care
                    }

                    @Override
                    public void onStop() {
                        //don't care
                    }

                    @Override
                    public void onEnd(SoundEvent soundEvent) {
                        //don't care
                    }

                    @Override
                    public void onError(SoundEvent soundEvent, Throwable e) {
                        failed = true;
                        Log.warn("sound play", "Cannot use sound file: " + description, e);
                    }
                });
            }
        }
    }

    public boolean isDisabled() {
        // Disabled when muted or once any playback has failed.
        return muted || failed;
    }

    public boolean isEnabled() {
        return !isDisabled();
    }
}
