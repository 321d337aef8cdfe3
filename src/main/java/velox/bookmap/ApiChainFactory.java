/*
 * Builds the Layer1 provider chain. The root goes under an echo-messages layer, the StrategyLoader
 * for the given mode stacks its layers on that, and the top of the chain is wrapped in a
 * ProviderWrapper.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.layers.Layer1ApiStrategiesEchoMessagesLayer;
import velox.bookmap.StrategyLoader.LoaderMode;

public class ApiChainFactory {
	public static ApiChainFactory getInstance() {
		return instance;
	}

	private static ApiChainFactory instance = new ApiChainFactory();

	public Layer1ApiProvider createChain(Layer1ApiProvider providerRoot, LoaderMode mode) {
		Layer1ApiStrategiesEchoMessagesLayer echo = new Layer1ApiStrategiesEchoMessagesLayer(providerRoot);
		try {
			Layer1ApiProvider l1providerRoot = StrategyLoader.getInstance(mode).initLayers(echo);
			return new ProviderWrapper(l1providerRoot);
		} catch (Exception e) {
			// Any failure while loading is rethrown as an unchecked exception with the original as
			// its cause.
			throw new RuntimeException("Failed to load l1 api modules chain", e);
		}

	}

}
