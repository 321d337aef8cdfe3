/*
 * Message whose two flags choose whether recorded-mode state, real-mode state or both are reset.
 */
package velox.bookmap;

public class ResetFlags implements MarkerMessage {

    public boolean recorded;

    public boolean real;

    public ResetFlags(boolean recorded, boolean real) {
        this.recorded = recorded;
        this.real = real;
    }
}
