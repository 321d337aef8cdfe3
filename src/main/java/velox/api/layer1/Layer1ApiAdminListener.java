package velox.api.layer1;

import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.SystemTextMessageType;

/**
 * Connection state, messages for the user, and user messages passed down the chain.
 */
public interface Layer1ApiAdminListener {

    void onLoginFailed(LoginFailedReason reason, String message);

    void onLoginSuccessful();

    void onConnectionLost(DisconnectionReason reason, String message);

    void onConnectionRestored();

    void onSystemTextMessage(String message, SystemTextMessageType messageType);

    void onUserMessage(Object data);
}
