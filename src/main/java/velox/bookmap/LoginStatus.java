package velox.bookmap;

/**
 * Login session state. Every value except OK names a reason the session stopped working.
 */
public enum LoginStatus {

    /**
     * Everything OK
     */
    OK, 
    /**
     * Simultaneous connection from another client detected
     */
    SIMULTANEOUS_CONNECTION, 
    /**
     * Login token has expired.
     */
    EXPIRED, 
    /**
     * Login token has become invalid.
     */
    INVALID, 
    /**
     * Connection with servers is lost.
     */
    CONNECTION_LOST
}
