package velox.bookmap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The strategy gets the events of every instrument and every message, not only those meant for it. Without it the strategy's adapter filters them.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ClassLevelAnnotation {
}
