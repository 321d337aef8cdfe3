/*
 * Adds to the level set a way to truncate every level, from the top level down to the raw one, and
 * a way to clear all levels.
 */
package velox.bookmap;

import java.io.FileNotFoundException;

import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.interfaces.CloneableSerializable;

public class TimeSeries<V extends Event, A extends CloneableSerializable> extends LevelSet<V,A> {


	public TimeSeries(String folder, String subfolder, long time, Aggregator<V,A> aggregator, boolean singleLevel,
			EventSerializer<V,A> serializer, boolean compressed) throws FileNotFoundException {
		super(folder, subfolder, time, aggregator, singleLevel, serializer, compressed);	
	}

	public void truncateLevels(long userCT) {
		synchronized (lock) {
			for (int i=getTopLevel(); i >= 0; i--) {
				FileBackedLevel<V, ?> node = (FileBackedLevel<V, ?>) levels.get(i);
				node.truncateBefore(userCT);				
			}
			
			invalidateCaches();
		}	
	}

	public void reset() {
		// Passing -1 takes the full-reset branch of LevelTree.truncateBefore whenever baseTime is
		// above -1.
		truncateLevels(-1L);
	}

}
