/*
 * Holds the optional bid-side and ask-side count-and-volume entries for one price.
 */
package velox.bookmap;

import java.io.Serializable;

public class VolumePair implements Serializable {
	public CountVolume first; // bid-side
	public CountVolume second; // ask-side
	
	public VolumePair() {}
	
	/**
	 * Copies each non-null side into a new CountVolume, so the copy can change on its own; null
	 * sides stay null.
	 */
	public VolumePair(VolumePair other) {
		if (other.first != null) {
			first = new CountVolume(other.first);
		}
		if (other.second != null) {
			second = new CountVolume(other.second);
		}
	}
	
	@Override
	public String toString() {
		return "[b:" + first + " a:" + second + "]";
	}
}
