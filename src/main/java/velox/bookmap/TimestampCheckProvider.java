/*
 * Checks the event flow when the consistency check is on: dispatched events may not overlap, and
 * getCurrentTime may not go backwards.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;

public class TimestampCheckProvider extends DispatchingApiAdapter {

    private Object timeLock = new Object();
    private Object flowLock = new Object();
    /**
     * Set while a runnable runs; a second runOnDispatcher call in that time, from another thread
     * or nested, throws.
     */
    private volatile boolean busy = false;
    private volatile boolean timeOrderCheck = true;
    private long lastTimestamp = 0;
    
    public static Layer1ApiProvider wrapIfEnabled(Layer1ApiProvider downstream) {
        if(AppVersion.eventsConsistencyCheck)
            return new TimestampCheckProvider(downstream);
        
        return downstream;
    }
    
    public TimestampCheckProvider(Layer1ApiProvider downstream) {
        super(downstream);
    }

    @Override
    protected void runOnDispatcher(Runnable runnable) {
        
        synchronized(flowLock) {
            if(busy)
                throw new RuntimeException("Event flow violoation, already doing something");
            busy = true;
        }

        try {
            // validates timestamp ordering before the event runs
            getCurrentTime();
            runnable.run();
        } finally {
            synchronized(flowLock) {
                busy = false;
            }
        }
    }

    @Override
    public long getCurrentTime() {
        long timestamp;
        synchronized(timeLock) {
            timestamp = super.getCurrentTime();
            // Equal timestamps pass. Only a decrease throws, and only while checking is on.
            if(timeOrderCheck && timestamp < lastTimestamp)
                throw new RuntimeException("#getCurrentTime timestamps order violation");
            lastTimestamp = timestamp;
        }
        return timestamp;
    }

    @Override
    public void onUserMessage(Object data) {
        // After a TimestampHolder message, ordering is no longer checked. A rewind message resets
        // the last timestamp to 0 and turns the check back on, so time may start over.
        if(data instanceof TimestampHolder)
            timeOrderCheck = false;
        else if(data instanceof AggregationRewindMessage) {
            synchronized(timeLock) {
                lastTimestamp = 0;
                timeOrderCheck = true;
            }
        }
        super.onUserMessage(data);
    } 
}
