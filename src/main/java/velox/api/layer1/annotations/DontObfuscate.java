package velox.api.layer1.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class whose name and members must keep their names when the build is obfuscated.
 */
@Retention(RetentionPolicy.CLASS)
public @interface DontObfuscate {
}
