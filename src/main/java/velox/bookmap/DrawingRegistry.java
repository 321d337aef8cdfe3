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
     * Area starts at x=R with width T, and spans y from N to M, height H*Z. Example: R=100, T=50,
     * W=9.5, H=10, Z=2 gives 100..150 by 0..20.
     */
    public Set<ItemSource> collectVisible(long R, long T, double W, double H, double Z, long time, double price) {
        final long O = R + T;
        final double M = (W + 0.5) * Z;
        final double N = M - H * Z;
        final RectangleShape area = new RectangleShape(R, N, O - R, M - N);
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
