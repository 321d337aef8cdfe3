package velox.bookmap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The strategy is not listed in the strategies dialog; it is handed to the chart (studies) once loaded.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DeferredAnnotation {
}
