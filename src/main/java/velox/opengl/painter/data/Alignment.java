/*
 * Alignment values, each with a fixed id for native code, plus a case-insensitive lookup by
 * constant name.
 */
package velox.opengl.painter.data;

import org.apache.commons.lang3.StringUtils;

public enum Alignment {
    left(0), center(1), right(2),   top(3), bottom(4);

    final int nativeId;

    private static final int LEFT = 0;
    private static final int CENTER = 1;
    private static final int RIGHT = 2;

    private static final int TOP = 3;
    private static final int BOTTOM = 4;

    Alignment(int nativeId) {
        this.nativeId = nativeId;
    }

    private int getNativeId() {
        return nativeId;
    }

    public native static void initFieldId();

    public static Alignment byAlias(String value) {
        // With one argument isNoneEmpty is true only for non-null, non-empty text, so null, "" and
        // unknown names all return null; "CENTER" matches center.
        if (StringUtils.isNoneEmpty(value)) {
            for (Alignment alignment : values()) {
                if (alignment.name().equalsIgnoreCase(value)) {
                    return alignment;
                }
            }
        }
        return null;
    }
}
