package velox.api.layer1.messages;

import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.bookmap.SilentUserMessage;

/**
 * Adds (isAdd) or removes a generator of custom events under the full name of its owner class and
 * name. With shouldReceiveHistory the generator is first fed the stored history. Where it is turned
 * back up for the recording layers, the program above them does nothing with it.
 */
public class Layer1ApiUserMessageAddStrategyUpdateGenerator implements SilentUserMessage {
    public final String fullName;
    public final boolean isAdd;
    public final boolean shouldReceiveHistory;
    public final boolean shouldReceiveBackfilledData;
    public final StrategyUpdateGenerator generator;
    public final GeneratedEventInfo[] generatedEventsInfo;

    public Layer1ApiUserMessageAddStrategyUpdateGenerator(Class<?> ownerClass, String name, boolean isAdd,
            boolean shouldReceiveHistory, StrategyUpdateGenerator generator, GeneratedEventInfo... generatedEventsInfo) {
        this(ownerClass, name, isAdd, shouldReceiveHistory, false, generator, generatedEventsInfo);
    }

    public Layer1ApiUserMessageAddStrategyUpdateGenerator(Class<?> ownerClass, String name, boolean isAdd,
            boolean shouldReceiveHistory, boolean shouldReceiveBackfilledData, StrategyUpdateGenerator generator,
            GeneratedEventInfo[] generatedEventsInfo) {
        this.fullName = Layer1ApiUserMessageModifyIndicator.predictFullName(ownerClass, name);
        this.isAdd = isAdd;
        this.shouldReceiveHistory = shouldReceiveHistory;
        this.shouldReceiveBackfilledData = shouldReceiveBackfilledData;
        this.generator = generator;
        this.generatedEventsInfo = generatedEventsInfo;
    }
}
