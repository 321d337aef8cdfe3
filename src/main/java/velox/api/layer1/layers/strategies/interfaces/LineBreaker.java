package velox.api.layer1.layers.strategies.interfaces;

/**
 * Put among the additional objects of a value to interrupt the indicator line at that position.
 */
public class LineBreaker {
}
