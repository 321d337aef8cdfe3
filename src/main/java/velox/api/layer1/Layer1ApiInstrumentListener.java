package velox.api.layer1;

import velox.api.layer1.data.InstrumentInfo;

/**
 * Instruments appearing and disappearing, and the outcome of failed subscriptions.
 */
public interface Layer1ApiInstrumentListener {

    void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo);

    void onInstrumentRemoved(String alias);

    void onInstrumentNotFound(String symbol, String exchange, String type);

    void onInstrumentAlreadySubscribed(String symbol, String exchange, String type);
}
