/*
 * Diverts InjectionMessageBase messages sent upstream into this relay's onUserMessage via
 * safeInject, returning null for them, and forwards all other messages upstream.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.layers.Layer1ApiInjectorRelay;

public class UserMessageInjector extends Layer1ApiInjectorRelay implements Layer1ApiProvider {

	public UserMessageInjector(Layer1ApiProvider provider) {
		super(provider);

	}

	@Override
	public Object sendUserMessage(Object data) {
		if (data instanceof InjectionMessageBase) {
			safeInject(() -> onUserMessage(data));
			return null;
		} else {
			return super.sendUserMessage(data);
		}
	}

}
