package velox.api.layer1.layers.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;

import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;
import com.sun.speech.freetts.audio.SingleFileAudioPlayer;

/**
 * Speaks text into sound for voice alerts, with the FreeTTS voice shipped in its library.
 * initialize loads the voice once (it takes a while, so the program does it at start); synthesize
 * gives the spoken text as WAV data.
 */
public class SoundSynthHelper {
    private static final String VOICE_DIRECTORY = "com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory";
    private static final String VOICE_NAME = "kevin16";

    private static Voice voice;

    public static synchronized void initialize() {
        if (voice == null) {
            System.setProperty("freetts.voices", VOICE_DIRECTORY);
            Voice loaded = VoiceManager.getInstance().getVoice(VOICE_NAME);
            if (loaded == null) {
                throw new IllegalStateException("Voice " + VOICE_NAME + " is not available");
            }
            loaded.allocate();
            voice = loaded;
        }
    }

    public static synchronized byte[] synthesize(String text) {
        initialize();
        try {
            File file = File.createTempFile("speech", ".wav");
            String baseName = file.getPath().substring(0, file.getPath().length() - ".wav".length());
            try {
                SingleFileAudioPlayer player = new SingleFileAudioPlayer(baseName, AudioFileFormat.Type.WAVE);
                voice.setAudioPlayer(player);
                voice.speak(text);
                // The file is written when the player closes.
                player.close();
                return Files.readAllBytes(file.toPath());
            } finally {
                file.delete();
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to synthesize speech", e);
        }
    }
}
