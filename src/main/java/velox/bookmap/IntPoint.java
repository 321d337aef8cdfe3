/*
 * A mutable pair of int coordinates; the copy constructor takes both fields from another point.
 */
package velox.bookmap;

import java.io.Serializable;

public class IntPoint implements Serializable {

    public int x;

    public int y;

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public IntPoint(IntPoint p) {
        this(p.x, p.y);
    }

}
