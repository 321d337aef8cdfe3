/*
 * Describes one sound to play: its path, whether it repeats with a pause between plays, a caller
 * tag, and a mutable completed flag. Equality and the hash use only path and tag, so two events
 * with the same path and tag but different repeat or pause settings are equal.
 */
package velox.bookmap;

public class SoundEvent {

	private final boolean repeat;
	private final String path;
	/**
	 * The pause after each play when repeating, in milliseconds; SoundPlayer waits it out in 100
	 * ms steps.
	 */
	private final int pauseMillis;
	private final Object tag;

	//it is not thread-safe
	private boolean completed;

	/**
	 *  Object {@code tag}will be useful when you reuse {@code SoundEvent} object
	 */
	public SoundEvent(boolean repeat, int pauseMillis, String path, Object tag) {
		this.repeat = repeat;
		this.pauseMillis = pauseMillis;
		this.path = path;
		this.tag = tag;
		this.completed = false;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public String getPath() {
		return path;
	}

	public int getPauseMillis() {
		return pauseMillis;
	}

	public Object getTag() {
		return tag;
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * SoundPlayer reads this at the start of run: an event already marked completed is not played,
	 * but it still gets onStart and onEnd.
	 */
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SoundEvent that = (SoundEvent) o;

		if (path != null ? !path.equals(that.path) : that.path != null) return false;
		return tag != null ? tag.equals(that.tag) : that.tag == null;

	}

	@Override
	public int hashCode() {
		int result = path != null ? path.hashCode() : 0;
		result = 31 * result + (tag != null ? tag.hashCode() : 0);
		return result;
	}
}
