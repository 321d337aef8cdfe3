package velox.api.layer1.settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Version of a settings class stored by the settings manager. Stored settings of another version
 * are used only when that version is listed as compatible.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StrategySettingsVersion {
    int currentVersion();

    int[] compatibleVersions();
}
