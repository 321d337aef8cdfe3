package velox.api.layer1;

/**
 * A strategy with a description to show the user.
 */
public interface Layer1Descripted {
    String getDescription();
}
