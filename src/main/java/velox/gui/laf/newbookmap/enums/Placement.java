package velox.gui.laf.newbookmap.enums;

/**
 * Where a component sits, stored as a client property under the Placement.class key; the look and
 * feel painters pick their shape and colours from it.
 */
public enum Placement {
    TOOLSBAR,
    CALLOUTS,
    COLORS_CONFIG,
    CUSTOM_NOTE,
    GL_TABLE,
    INDICATORS_CONFIG,
    RELATED,
    STUDY
}
