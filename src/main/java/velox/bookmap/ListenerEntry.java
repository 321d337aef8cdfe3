/*
 * Immutable message pairing a range listener with an alias and an id. The constructor sets the
 * fields once and the getters only read them.
 */
package velox.bookmap;

public class ListenerEntry implements InjectionMessageBase {

    private final IntRangeListener listener;
    private final String alias;
    private final Integer id;

    public ListenerEntry(Integer id, IntRangeListener listener, String alias) {
        this.listener = listener;
        this.alias = alias;
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public Integer getId() {
        return id;
    }

    public IntRangeListener getListener() {
        return listener;
    }
}
