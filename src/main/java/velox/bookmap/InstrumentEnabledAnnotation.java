package velox.bookmap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The strategy is enabled per instrument, so it is always loaded and its checkbox works per alias.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface InstrumentEnabledAnnotation {
}
