/*
 * Declares the predicate that decides which indicator graph types one chart model covers.
 */
package velox.bookmap;

import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;

public interface GraphTypeFilter {
    boolean accepts(Layer1ApiUserMessageModifyIndicator.GraphType graphType);
}
