/*
 * Holds instrument trackers keyed by string, together with an IdSource, as public fields assigned
 * directly from the constructor arguments.
 */
package velox.bookmap;

import java.util.Map;

public class PainterSettings {

    public Map<String, velox.bookmap.InstrumentTracker> painters;
    public IdSource settings;

    public PainterSettings(Map<String, velox.bookmap.InstrumentTracker> painters, IdSource settings) {
        this.painters = painters;
        this.settings = settings;
    }
    
}
