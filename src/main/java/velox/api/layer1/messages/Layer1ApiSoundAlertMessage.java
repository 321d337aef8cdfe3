package velox.api.layer1.messages;

import java.time.Duration;
import java.util.UUID;

/**
 * Asks the program to play sound, repeatCount times with repeatDelay between plays, and to report
 * the alert's status to statusListener. Each message gets its own alertId.
 */
public class Layer1ApiSoundAlertMessage {

    public enum SoundAlertStatus {
        PENDING, PLAYING, DONE
    }

    public interface SoundAlertStatusListener {
        void onSoundAlertStatus(String alertId, SoundAlertStatus status);
    }

    public final String alertId = UUID.randomUUID().toString();
    public final byte[] sound;
    public final String textInfo;
    public final long repeatCount;
    public final Duration repeatDelay;
    public final SoundAlertStatusListener statusListener;
    /**
     * The class that sent the alert; cancel messages match alerts by it.
     */
    public final Class<?> source;
    public final String alias;

    public Layer1ApiSoundAlertMessage(byte[] sound, String textInfo, long repeatCount, Duration repeatDelay,
            SoundAlertStatusListener statusListener, Class<?> source, String alias) {
        this.sound = sound;
        this.textInfo = textInfo;
        this.repeatCount = repeatCount;
        this.repeatDelay = repeatDelay;
        this.statusListener = statusListener;
        this.source = source;
        this.alias = alias;
    }
}
