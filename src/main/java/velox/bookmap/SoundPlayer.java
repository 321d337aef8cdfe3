/*
 * Plays one SoundEvent on the calling thread through a javax.sound Clip, loading the path first as
 * a classpath resource and otherwise as a file. run() reports onStart, then plays the sound once,
 * or loops it with a pause for repeating events until stop() clears the running flag. It then
 * reports onEnd, unless loading or opening failed, in which case onError is called instead. stop()
 * may be called from another thread, and the player checks the flag every 100 ms.
 */
package velox.bookmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadLocalRandom;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import velox.api.layer1.common.Log;

public class SoundPlayer implements Runnable {

	private final SoundEvent event;
	private final PlaybackListener listener;
	/**
	 * Volatile because stop() runs on a different thread from run(); once it is false, nothing
	 * sets it back.
	 */
	private volatile boolean running;

	public SoundPlayer(SoundEvent event, PlaybackListener... listeners) {
		this.running = true;
		this.event = event;
		// The listeners given are wrapped so that each callback reaches all of them.
		this.listener = new CompositePlaybackListener(listeners);
	}

	@Override
	public void run() {
		listener.onStart(event);
		boolean withErrors = false;
		// An event already marked completed still has its clip opened but plays nothing, and then
		// ends with onEnd.
		boolean isLooped = !event.isCompleted();
		// If stop() came before run(), nothing is loaded, and only onStart and onEnd fire.
		if (isRunning()) {
			final String pathStr = event.getPath();
            // The path is tried as a classpath resource first, and it is read from the file system
            // only when that lookup returns null.
            final URL resource = this.getClass().getResource(pathStr);

            final Path soundPath = Paths.get(pathStr);

			// The random id only tags this playback's trace lines so they can be told apart.
			final Integer id = ThreadLocalRandom.current().nextInt();
			Log.traceFree("sound", id, "started, should repeat", event.isRepeat());
			try {
				final Clip clip = AudioSystem.getClip();
                final AudioInputStream inputStream;

                if (resource != null) {
                    inputStream = AudioSystem.getAudioInputStream(resource);
                } else {
                    // Buffered because AudioSystem.getAudioInputStream on an InputStream needs
                    // mark and reset support.
                    final InputStream fileStream = new BufferedInputStream(Files.newInputStream(soundPath));
                    try {
                        inputStream = AudioSystem.getAudioInputStream(fileStream);
                    } catch (UnsupportedAudioFileException | IOException | RuntimeException e) {
                        // Nothing else owns the file stream yet, so it is closed here on a parse
                        // failure; on success it is closed together with the AudioInputStream.
                        fileStream.close();
                        throw e;
                    }
                }
                try (AudioInputStream stream = inputStream) {
                    try {
                        clip.open(stream);
                        if (isLooped) {
                            do {
                                // Rewinds so that each repetition plays from the start.
                                clip.setFramePosition(0);
                                clip.start();
                                int checkPeriod = 100;
                                // Waits in 100 ms steps until the clip finishes or stop() is
                                // called, so a stop takes effect within about 100 ms.
                                do {
                                    Thread.sleep(checkPeriod);
                                } while (isRunning() && clip.isRunning());
                                clip.stop();
                                if (event.isRepeat()) {
                                    // The pause is waited out in 100 ms slices and rounded up: 250
                                    // ms sleeps at i = 0, 100 and 200, which is 300 ms in all, and
                                    // stop() ends it early.
                                    for (int i = 0; i < event.getPauseMillis(); i += checkPeriod) {
                                        if (isRunning()) {
                                            Thread.sleep(checkPeriod);
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            } while (isRunning() && event.isRepeat());
                        }
                    } finally {
                        try {
                            // Closes the clip whether playback finished, was stopped or failed
                            // after the line was obtained.
                            if (clip.isOpen()) {
                                clip.close();
                            }
                        } catch (SecurityException e) {
                            Log.error("Line can not be closed", e);
                        }
                    }
                }
            } catch (InterruptedException e) {
				// An interrupt ends playback quietly: the flag is restored and onEnd still fires.
				Thread.currentThread().interrupt();
			} catch (UnsupportedAudioFileException | IOException | LineUnavailableException | SecurityException | IllegalArgumentException e) {
				// Load and line errors go to onError, and they suppress onEnd.
				listener.onError(event, e);
				withErrors = true;
			}
		}
		if (!withErrors) {
			listener.onEnd(event);
		}
	}

	/**
	 * @return marker of currect state, allows to iterrupt soundplayer iside.
	 * Use {@code stop()} method to finish player gracefully
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * After this method will be called player can not be started again.
	 * It allows to terminate repeatable sounds gracefully.
	 */
	public void stop() {
		// Only clears the flag; playback notices within about 100 ms and run then reports onEnd,
		// while onStop is not called here.
		this.running = false;
	}
}
