/*
 * Gson exclusion strategy that skips every field carrying the annotation type given to the
 * constructor, and never skips a whole class.
 */
package velox.bookmap;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

class AnnotationExclusionStrategy implements ExclusionStrategy {

    private final Class annotationType;

    AnnotationExclusionStrategy(Class annotationType) {
        this.annotationType = annotationType;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation(annotationType) != null;
    }
}
