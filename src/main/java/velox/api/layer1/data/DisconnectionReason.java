package velox.api.layer1.data;

/**
 * Why a provider connection was lost.
 */
public enum DisconnectionReason {
    FATAL, NO_INTERNET, SIMULTANEOUS_LOGIN, UNKNOWN
}
