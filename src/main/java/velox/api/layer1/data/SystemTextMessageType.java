package velox.api.layer1.data;

/**
 * Kind of a text message from the provider to the user.
 */
public enum SystemTextMessageType {
    UNCLASSIFIED
}
