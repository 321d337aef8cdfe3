/*
 * Declares start and stop hooks that take no arguments and return nothing.
 */
package velox.bookmap;

public interface Lifecycle {

    void stop();
    void start();
}
