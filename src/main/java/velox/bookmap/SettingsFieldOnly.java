/*
 * Runtime-retained field marker that SettingsManager hands to the exclusion strategies of its
 * general and workspace Gson instances.
 */
package velox.bookmap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SettingsFieldOnly {

}
