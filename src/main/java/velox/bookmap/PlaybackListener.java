/*
 * Callbacks for the lifecycle of one sound event's playback: start, stop, normal end and error.
 */
package velox.bookmap;

public interface PlaybackListener {

	void onStart(SoundEvent soundEvent);

	void onStop();

	void onEnd(SoundEvent soundEvent);

	void  onError(SoundEvent soundEvent, Throwable exception);
}
