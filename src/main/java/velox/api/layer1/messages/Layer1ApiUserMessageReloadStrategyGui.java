package velox.api.layer1.messages;

/**
 * Asks the program to redraw the strategies' GUI.
 */
public class Layer1ApiUserMessageReloadStrategyGui {
}
