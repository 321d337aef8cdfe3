package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer0.data.IndicatorDefinitionUserMessage;

/**
 * The user indicator definitions seen in the feed, by indicator id, so that indicator points can
 * be shown with their indicator's name and alias.
 */
public class IndicatorDefinitionRegistry {

    private static final IndicatorDefinitionRegistry instance = new IndicatorDefinitionRegistry();

    private final Map<Integer, IndicatorDefinitionUserMessage> definitions = new ConcurrentHashMap<>();

    public static IndicatorDefinitionRegistry getInstance() {
        return instance;
    }

    /**
     * A later definition with the same id replaces the earlier one.
     */
    public void register(IndicatorDefinitionUserMessage definition) {
        definitions.put(definition.id, definition);
    }

    /**
     * Null when no definition with that id was seen.
     */
    public IndicatorDefinitionUserMessage getDefinition(int id) {
        return definitions.get(id);
    }
}
