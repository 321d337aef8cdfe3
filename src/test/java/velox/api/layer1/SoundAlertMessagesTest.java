package velox.api.layer1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import velox.api.layer1.layers.utils.SoundSynthHelper;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;

/**
 * A voice alert as the imbalance notifier builds it: spoken text in a sound alert message.
 */
class SoundAlertMessagesTest {

    @Test
    void spokenAlertIsSoundTheAlertPlayerCanOpen() throws Exception {
        byte[] sound = SoundSynthHelper.synthesize("Imbalance on ESZ6, bid side");
        Layer1ApiSoundAlertMessage alert = new Layer1ApiSoundAlertMessage(sound, "Imbalance alert", 1L, null,
                (alertId, status) -> {
                }, SoundAlertMessagesTest.class, "ESZ6");
        Layer1ApiSoundAlertMessage other = new Layer1ApiSoundAlertMessage(sound, "Imbalance alert", 1L, null,
                (alertId, status) -> {
                }, SoundAlertMessagesTest.class, "ESZ6");

        try (AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(alert.sound))) {
            assertTrue(stream.getFrameLength() > 0);
            assertEquals(1, stream.getFormat().getChannels());
        }
        // Alerts are told apart by their ids, as the alert manager does when cancelling.
        assertNotEquals(alert.alertId, other.alertId);
    }
}
