/*
 * Gives all six admin callbacks empty bodies, so a listener overrides only the connection,
 * text-message or user-message events it needs. Layer1ApiAdapter extends it to cover the other
 * listener kinds, and onUserMessage stays empty, so messages passed down the chain are ignored
 * unless overridden.
 */
package velox.api.layer1;

import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.SystemTextMessageType;

/**
 * Admin listener that ignores every event; subclasses override the ones they need.
 */
public class Layer1ApiAdminAdapter implements Layer1ApiAdminListener {

    @Override
    public void onLoginFailed(LoginFailedReason reason, String message) {
    }

    @Override
    public void onLoginSuccessful() {
    }

    @Override
    public void onConnectionLost(DisconnectionReason reason, String message) {
    }

    @Override
    public void onConnectionRestored() {
    }

    @Override
    public void onSystemTextMessage(String message, SystemTextMessageType messageType) {
    }

    @Override
    public void onUserMessage(Object data) {
    }
}
