package velox.bookmap;

import java.util.Map;
import java.util.Set;

/**
 * Sent up by a feed reader whose file holds more instruments than it should open: the user picks
 * them in the instrument dialog and the choice is set as the result.
 */
public class InstrumentSelectRequest extends ReplayRequests.Request<Set<String>> {

    public final Map<String, Instrument> items;
    /**
     * Whether the dialog shows the instruments' types.
     */
    public final boolean initialSelection;

    public InstrumentSelectRequest(Map<String, Instrument> items, boolean initialSelection) {
        this.items = items;
        this.initialSelection = initialSelection;
    }
}
