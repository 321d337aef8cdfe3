package velox.bookmap;

import java.util.LinkedHashMap;
import java.util.Map;

import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.InstrumentInfo;

/**
 * The bottom of a strategy stack. Every event passes it under one lock, and it remembers the
 * instruments that are there, so that a strategy joining later can be told about them. Changes to
 * the stack run through {@link #execute} under the same lock, so no event is lost or seen twice
 * while a strategy is spliced in.
 */
public class LayerChain extends AdapterLayer {

    private final Object lock = new Object();

    private final Map<String, InstrumentInfo> instruments = new LinkedHashMap<>();

    public LayerChain(Layer1ApiProvider source) {
        super(source);
    }

    public void execute(Runnable task) {
        synchronized (lock) {
            task.run();
        }
    }

    /**
     * Tells the listener about every instrument that is there now. Instrument events reach every
     * strategy, class level or not.
     */
    public void replayTo(Object listener, boolean isClassLevel) {
        if (!(listener instanceof Layer1ApiInstrumentListener)) {
            return;
        }
        Layer1ApiInstrumentListener instrumentListener = (Layer1ApiInstrumentListener) listener;
        synchronized (lock) {
            instruments.forEach(instrumentListener::onInstrumentAdded);
        }
    }

    /**
     * Sends a message up the stack as if it came from below.
     */
    public void postUserMessage(Object message) {
        execute(() -> onUserMessage(message));
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        synchronized (lock) {
            instruments.put(alias, instrumentInfo);
            super.onInstrumentAdded(alias, instrumentInfo);
        }
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        synchronized (lock) {
            instruments.remove(alias);
            super.onInstrumentRemoved(alias);
        }
    }

    @Override
    protected void deliver(Runnable event) {
        synchronized (lock) {
            event.run();
        }
    }
}
