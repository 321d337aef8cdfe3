/*
 * Caches arrays of EntryPoint values per pair of annotation class and class name, storing them in
 * one map under a combined string key built by getKey. getEntryPoints and setEntryPoints both go
 * through that key, so a lookup only hits when it uses the same annotation and class name as the
 * store. The copy constructor builds a new map but shares the stored arrays with the source.
 */
package velox.config.beans;

import java.lang.annotation.Annotation;
import java.util.LinkedHashMap;

import velox.config.beans.strategy.EntryPoint;

public class JarEntryPointsCache {
    
    private LinkedHashMap<String, EntryPoint[]> entries = new LinkedHashMap<>();

    public JarEntryPointsCache() {
        setDefaults();
    }

    public JarEntryPointsCache(JarEntryPointsCache source) {
        if (source == null) {
            setDefaults();
        } else {
            // Clears the map created by the field initializer, then copies every mapping; the
            // arrays themselves are not duplicated.
            entries.clear();
            entries.putAll(source.entries);
        }
    }
    
    /**
     * Replaces the map with a new empty one rather than clearing it, so a map handed over by a
     * copy is left untouched.
     */
    public void setDefaults() {
        entries = new LinkedHashMap<>();
    }
    
    /**
     * Returns null when nothing was stored for this pair.
     */
    public EntryPoint[] getEntryPoints(Class<? extends Annotation> classAnnotation, String className) {
        return entries.get(getKey(classAnnotation, className));
    }
    
    public void setEntryPoints(Class<? extends Annotation> classAnnotation, String className, EntryPoint[] entryPoints) {
        entries.put(getKey(classAnnotation, className), entryPoints);
    }
    
    /**
     * Concatenates the annotation's class name, a dash and the class name, so annotation com.x.A
     * with class Foo gives "com.x.A-Foo"; a null annotation or class name becomes the text "null"
     * in the key.
     */
    private String getKey(Class<? extends Annotation> annotation, String className) {
        return (annotation == null ? null : annotation.getName()) + "-" + className;
    }

}
