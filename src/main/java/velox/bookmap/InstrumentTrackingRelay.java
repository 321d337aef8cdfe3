/*
 * Makes sure downstream never sees the same alias added twice in a row. A repeated add with no
 * removal in between is preceded by a removal sent downstream.
 */
package velox.bookmap;

import java.util.HashSet;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.Layer1ApiRelay;

public class InstrumentTrackingRelay extends Layer1ApiRelay{
    private final HashSet<String> knownInstruments = new HashSet<>();

    public InstrumentTrackingRelay(Layer1ApiProvider downstream) {
        super(downstream);
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // add returns false for an alias that is already known.
        if (!knownInstruments.add(alias)) {
            super.onInstrumentRemoved(alias);
        }
        super.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        knownInstruments.remove(alias);
        super.onInstrumentRemoved(alias);
    }
    
}
