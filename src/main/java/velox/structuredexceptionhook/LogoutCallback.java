/*
 * A single callback with no arguments and no result; because it is a functional interface, a
 * lambda or method reference can implement it.
 */
package velox.structuredexceptionhook;

@FunctionalInterface
public interface LogoutCallback {
    void onLogout();
}
