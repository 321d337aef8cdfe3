package velox.bookmap;

/**
 * Lists marker shapes: circle or rectangle.
 */
public enum MarkerShape {CIRCLE, RECTANGLE}
