package velox.bookmap;

/**
 * Lists two button looks: a rounded rectangle or a transparent border.
 */
public enum ButtonStyle { ROUND_RECT, TRANSPARENT_BORDER }
