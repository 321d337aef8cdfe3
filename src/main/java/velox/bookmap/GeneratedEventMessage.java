package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;

/**
 * An event made by a generator, with the full name of the generator that made it.
 */
public class GeneratedEventMessage extends CustomGeneratedEventAliased {
    /**
     * Full name of the generator.
     */
    public final String instrument;

    public GeneratedEventMessage(CustomGeneratedEvent event, String alias, String instrument) {
        super(event, alias);
        this.instrument = instrument;
    }
}
