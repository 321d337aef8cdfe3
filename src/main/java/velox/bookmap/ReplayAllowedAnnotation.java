package velox.bookmap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The strategy stays enabled when loaded in replay mode.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReplayAllowedAnnotation {
}
