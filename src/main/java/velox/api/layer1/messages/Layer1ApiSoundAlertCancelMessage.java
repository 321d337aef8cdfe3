/*
 * Pairs a per-alert predicate with a sender class, so a cancel can be narrowed by the alert's
 * source and by any alert field the filter checks.
 */
package velox.api.layer1.messages;

/**
 * Cancels the alerts of source that the filter selects.
 */
public class Layer1ApiSoundAlertCancelMessage {

    public interface SoundMessagesFilter {
        boolean shouldCancelMessage(Layer1ApiSoundAlertMessage message);
    }

    public final SoundMessagesFilter soundMessagesFilter;
    public final Class<?> source;

    public Layer1ApiSoundAlertCancelMessage(SoundMessagesFilter soundMessagesFilter, Class<?> source) {
        this.soundMessagesFilter = soundMessagesFilter;
        this.source = source;
    }
}
