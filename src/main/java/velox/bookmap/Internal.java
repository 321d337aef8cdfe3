package velox.bookmap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the program's own strategies and their members; such strategies can be enabled on any instrument.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Internal {
}
