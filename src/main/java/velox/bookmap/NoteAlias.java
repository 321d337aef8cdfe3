/*
 * Immutable pair of an alias and its label, exposed as public final fields.
 */
package velox.bookmap;

public class NoteAlias {
    public final String alias;
    public final String label;

    public NoteAlias(String alias, String label) {
        this.alias = alias;
        this.label = label;
    }
}
