/*
 * Fans each playback callback out to every listener in a concurrent set, so one listener object
 * can stand for several, and new listeners may be added while callbacks are being delivered.
 */
package velox.bookmap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CompositePlaybackListener implements PlaybackListener {

    /**
     * A set backed by ConcurrentHashMap, so duplicate listeners given to the constructor collapse
     * into one entry, the call order is unspecified, and a null listener makes the map throw.
     */
    private final Set<PlaybackListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public CompositePlaybackListener(PlaybackListener... listeners) {
        this.listeners.addAll(Arrays.asList(listeners));
    }

    @Override
    public void onStart(SoundEvent soundEvent) {
        listeners.forEach(l -> l.onStart(soundEvent));
    }

    @Override
    public void onStop() {
        listeners.forEach(PlaybackListener::onStop);
    }

    @Override
    public void onEnd(SoundEvent soundEvent) {
        listeners.forEach(l -> l.onEnd(soundEvent));
    }

    @Override
    public void onError(SoundEvent soundEvent, Throwable e) {
        listeners.forEach(l -> l.onError(soundEvent, e));
    }
}
