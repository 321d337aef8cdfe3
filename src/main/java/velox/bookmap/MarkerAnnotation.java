/*
 * Annotation with no members; lacking a retention policy, it keeps the default class-file
 * retention.
 */
package velox.bookmap;

public @interface MarkerAnnotation {
}
