/*
 * Plays sound alerts one at a time on a single worker thread. Each alert's PLAYING and DONE status
 * goes to the alert's own status listener and to the alerts dialog, while PENDING goes only to the
 * dialog. Three maps keyed by alert id hold the message, the queued task and a semaphore, all
 * guarded by the futures map's monitor. A present future means the alert is still queued:
 * playSound removes it when starting, and cancelAlert uses that to choose between cancelling the
 * task and stopping the clip.
 */
package velox.bookmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFrame;

import velox.api.layer1.common.Log;
import velox.api.layer1.messages.Layer1ApiSoundAlertCancelMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage.SoundAlertStatus;

public class SoundAlertManager {

    /**
     * Because there is a single thread, a submitted alert waits until every earlier one has
     * finished or been cancelled.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private final SoundAlertsDialog dialog;
    private Map<String, Layer1ApiSoundAlertMessage> messages = new HashMap<>();
    private Map<String, Future<?>> futures = new HashMap<>();
    private Map<String, Semaphore> semaphores = new HashMap<>();

    public SoundAlertManager(BookmapApi api, JFrame f) {
        dialog = new SoundAlertsDialog(api, f, false, false, this);
    }

    public void playAlert(Layer1ApiSoundAlertMessage message) {
        if (BuildFlags.muteSoundAlerts) {
            return;
        }
        if (message.repeatCount != 1) {
            throw new RuntimeException("Repeating alerts not supported yet");
        }
        dialog.updateAlertStatus(message, SoundAlertStatus.PENDING);
        synchronized (futures) {
            messages.put(message.alertId, message);
            // The semaphore starts with no permits. It is released by the clip's stop event or by
            // cancelAlert, and playSound blocks on it while the sound plays.
            semaphores.put(message.alertId, new Semaphore(0));
            Future<?> future = executor.submit(() -> playSound(message));
            futures.put(message.alertId, future);
        }
    }

    public void cancelMatching(Layer1ApiSoundAlertCancelMessage message) {
        synchronized (futures) {
            // Iterates over a copy because cancelAlert removes entries from messages during the
            // loop; re-entering the same monitor from cancelAlert is allowed.
            for (Entry<String, Layer1ApiSoundAlertMessage> entry : new HashMap<>(messages).entrySet()) {
                String alertId = entry.getKey();
                Layer1ApiSoundAlertMessage alertMessage = entry.getValue();
                // Only alerts from the very same source object are candidates, and the cancel
                // message's filter decides among them.
                if (alertMessage.source == message.source
                        && message.soundMessagesFilter.shouldCancelMessage(alertMessage)) {
                    cancelAlert(alertId);
                }
            }
        }
    }

    public void clearDialog() {
        dialog.clearAlerts();
    }

    private void playSound(Layer1ApiSoundAlertMessage message) {
        try {

            try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(message.sound))) {
                synchronized (futures) {
                    // A missing future means cancelAlert has already cancelled this alert and
                    // reported DONE, so it is dropped without playing; the finally block still
                    // forgets it.
                    if (futures.remove(message.alertId) == null) {
                        return;
                    }
                }
                dialog.updateAlertStatus(message, SoundAlertStatus.PLAYING);
                message.statusListener.onSoundAlertStatus(message.alertId, SoundAlertStatus.PLAYING);
                Clip clip = AudioSystem.getClip();
                clip.open(audioInputStream);
                Semaphore semaphore;
                synchronized (futures) {
                    semaphore = semaphores.get(message.alertId);
                }
                clip.addLineListener(new LineListener() {

                    @Override
                    public void update(LineEvent event) {
                        if (event.getType() == LineEvent.Type.STOP) {
                            // Fires when playback ends on its own as well as when the clip is
                            // stopped, which lets the worker go on.
                            semaphore.release();
                        }
                    }
                });
                clip.start();
                // Returns when the clip stops or when cancelAlert releases a permit. A permit
                // released before this point is kept, so an early cancel is not lost.
                semaphore.acquire();
                clip.close();
                message.statusListener.onSoundAlertStatus(message.alertId, SoundAlertStatus.DONE);
                dialog.updateAlertStatus(message, SoundAlertStatus.DONE);

            }
        } catch (UnsupportedAudioFileException | IOException | LineUnavailableException | InterruptedException e) {
            Log.warn("Failed to play alert", e);
            synchronized (futures) {
                // Removing the future stops a later cancelAlert from reporting DONE a second time.
                futures.remove(message.alertId);
                // A missing message means cancelAlert has already reported DONE and forgotten the
                // alert, so reporting is skipped here.
                if (!messages.containsKey(message.alertId)) {
                    return;
                }
            }
            message.statusListener.onSoundAlertStatus(message.alertId, SoundAlertStatus.DONE);
            dialog.updateAlertStatus(message, SoundAlertStatus.DONE);
        } finally {
            forgetAlert(message);
        }
    }

    private void forgetAlert(Layer1ApiSoundAlertMessage message) {
        synchronized (futures) {
            messages.remove(message.alertId);
            futures.remove(message.alertId);
            semaphores.remove(message.alertId);
        }
    }

    public void showDialog() {
        dialog.setVisible(true);
    }

    public void cancelAlert(String alertId) {
        synchronized (futures) {
            Future<?> future = futures.remove(alertId);
            if (future == null) {
                // No future means playback has started or the alert is gone. Releasing the
                // semaphore ends the wait in playSound, which then reports DONE itself.
                Semaphore semaphore = semaphores.get(alertId);
                if (semaphore != null) {
                    semaphore.release();
                }
            } else {
                // The task has not yet claimed the alert, so cancelling without interruption is
                // enough. If playSound still runs, it finds no future and returns.
                future.cancel(false);
                Layer1ApiSoundAlertMessage message = messages.get(alertId);
                message.statusListener.onSoundAlertStatus(message.alertId, SoundAlertStatus.DONE);
                dialog.updateAlertStatus(message, SoundAlertStatus.DONE);
                forgetAlert(message);
            }
        }
    }

    public void refreshTimeZone() {
        dialog.updateTimeZone();
    }
}
