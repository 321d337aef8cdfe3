package velox.api.layer1;

/**
 * A strategy that must release what it holds when it is unloaded.
 */
public interface Layer1ApiFinishable {
    void finish();
}
