/*
 * A study entry that matches a lookup by its label as well as by any id the base class accepts.
 */
package velox.bookmap;

public class CustomStudy extends StudyItem {
    private final String label;

    public CustomStudy(StudyPanel owner, String id, String label) {
        super(owner, id);
        this.label = label;

    }

    @Override
    public boolean matchesId(String id) {
        return super.matchesId(id) || label.equals(id);
    }
}
