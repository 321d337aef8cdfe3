package system;

/**
 * Stand-in for the unchecked "not implemented" exception the program throws for cases it does not
 * handle; the library that holds it is not served by a public registry.
 */
public class NotImplementedException extends RuntimeException {
    public NotImplementedException() {
        super("Not implemented");
    }
}
