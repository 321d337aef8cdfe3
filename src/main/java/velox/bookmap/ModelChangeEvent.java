/*
 * ChangeEvent that also carries the names of the range properties that changed, as listed by
 * LoadedRangeModel.
 */
package velox.bookmap;

import java.util.List;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;

public class ModelChangeEvent extends ChangeEvent
{
    public List<String> changes;

    public ModelChangeEvent(DefaultBoundedRangeModel source, List<String> changes)
    {
        super(source);
        this.changes = changes;
    }
}
