package velox.bookmap;

/**
 * Look of a button, set as its client property under the key {@code ButtonKind.class} and read by
 * the look and feel.
 */
public enum ButtonKind {
    PRIMARY, ICON, COLOR, SQUARE, PILL, CIRCLE, HIGHLIGHTED
}
