package velox.bookmap;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stores active drawings and answers viewport visibility queries.
 */
public class DrawingRegistry {
    /**
     * Insertion order is kept, so hit tests find the earliest-added drawing first. Adding a
     * drawing already present returns false and changes nothing.
     */
    private final Set<ItemSource> drawings = new LinkedHashSet<>();

    public boolean add(ItemSource drawing) {
        return drawings.add(drawing);
    }

    public boolean remove(ItemSource drawing) {
        return drawings.remove(drawing);
    }

    public void clear() {
        drawings.clear();
    }

    /**
     * Area starts at x=startTime with width timeWidth, and spans y from bottom to top, height
     * levelCount*tickSize. Example: startTime=100, timeWidth=50, topLevel=9.5, levelCount=10,
     * tickSize=2 gives 100..150 by 0..20.
     */
    public Set<ItemSource> collectVisible(long startTime, long timeWidth, double topLevel, double levelCount, double tickSize, long time, double price) {
        final long endTime = startTime + timeWidth;
        final double top = (topLevel + 0.5) * tickSize;
        final double bottom = top - levelCount * tickSize;
        final RectangleShape area = new RectangleShape(startTime, bottom, endTime - startTime, top - bottom);
        return drawings.stream().filter(d -> area.intersects(d.getValueAt(time, price)))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Read-only, but live.
     */
    public Set<ItemSource> getDrawingsView() {
        return Collections.unmodifiableSet(drawings);
    }
}
