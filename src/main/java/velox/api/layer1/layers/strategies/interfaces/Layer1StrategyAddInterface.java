package velox.api.layer1.layers.strategies.interfaces;

/**
 * A strategy that is told when it has been added to the chain.
 */
public interface Layer1StrategyAddInterface {
    void onStrategyAdd();
}
