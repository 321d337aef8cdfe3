/*
 * Snapshot of one sound alert for the alerts table, copied from the alert message together with a
 * timestamp. The status is the only field that can change later, which lets the table track
 * playback.
 */
package velox.bookmap;

import java.util.Date;

import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage.SoundAlertStatus;

class AlertEntry {

    public final Date timestamp;
    public final String alertId;
    public final String text;
    public SoundAlertStatus status;
    public final String sourceName;

    public AlertEntry(Layer1ApiSoundAlertMessage message, SoundAlertStatus status, Date timestamp) {
        this.alertId = message.alertId;
        this.text = message.textInfo;
        this.status = status;
        this.timestamp = timestamp;
        // The source name is taken from the Layer1StrategyName annotation on the message's source.
        sourceName = message.source.getAnnotation(Layer1StrategyName.class).value();
    }
}
