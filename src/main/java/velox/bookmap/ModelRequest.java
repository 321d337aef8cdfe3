/*
 * Immutable parameters for building one chart model: a time window of count steps, a full flag and
 * the indicators to show.
 */
package velox.bookmap;

import java.util.Map;

import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;

public class ModelRequest {
    public final long startTime;
    public final long step;
    public final long endTime;
    public final int count;
    public final boolean isFull;
    public final Map<String, Layer1ApiUserMessageModifyIndicator> indicators;

    public ModelRequest(long startTime, long step, long endTime, int count, boolean isFull, Map<String, Layer1ApiUserMessageModifyIndicator> indicators) {
        this.startTime = startTime;
        // The step is clamped to at least 1, so a positive count never gives an empty window; a
        // step of 0 or -5 becomes 1.
        this.step = Math.max(1, step);
        this.endTime = endTime;
        this.count = count;
        this.isFull = isFull;
        // The map is stored as given, not copied.
        this.indicators = indicators;
    }
}
