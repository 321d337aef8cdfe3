/*
 * Receives notice when sound playback stops or starts working.
 */
package velox.bookmap;

public interface SoundAvailabilityListener {
    void onUnavailable();
    void onAvailable();
}
