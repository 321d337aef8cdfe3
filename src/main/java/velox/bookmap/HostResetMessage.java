package velox.bookmap;

/**
 * Asks the trader to dispose and initialize its host again.
 */
public class HostResetMessage {
}
