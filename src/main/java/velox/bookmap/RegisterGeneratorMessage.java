package velox.bookmap;

import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;

/**
 * Registers a generator, whose history has been replayed, for live events under its full name.
 */
public class RegisterGeneratorMessage {
    public final String fullName;
    public final StrategyUpdateGenerator generator;

    public RegisterGeneratorMessage(String fullName, StrategyUpdateGenerator generator) {
        this.fullName = fullName;
        this.generator = generator;
    }
}
