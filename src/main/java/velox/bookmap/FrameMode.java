package velox.bookmap;

/**
 * Lists frame modes; the only one is drawing with a frame.
 */
public enum FrameMode { WITH_FRAME }
