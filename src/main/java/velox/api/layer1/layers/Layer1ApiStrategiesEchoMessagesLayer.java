package velox.api.layer1.layers;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.messages.Layer1ApiHistoricalDataLoadedMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertCancelMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.Layer1ApiUserMessageModifyActionToAllInstruments;
import velox.api.layer1.messages.Layer1ApiUserMessageModifyStrategiesMainMenu;
import velox.api.layer1.messages.Layer1ApiUserMessageReloadStrategyGui;
import velox.api.layer1.messages.Layer1ApiUserMessageSubscribeActiveDepth;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;

/**
 * Sits on the root provider under the strategies. The messages strategies send down for the
 * program or for the strategies (indicators, painters, data requests, alerts, menus, history
 * loaded) are not for the provider: they are turned back here and passed up, where the program
 * and the strategies receive them. Everything else passes down.
 */
public class Layer1ApiStrategiesEchoMessagesLayer extends Layer1ApiRelay {

    public Layer1ApiStrategiesEchoMessagesLayer(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public Object sendUserMessage(Object data) {
        if (isEchoed(data)) {
            onUserMessage(data);
            return null;
        }
        return super.sendUserMessage(data);
    }

    private static boolean isEchoed(Object data) {
        return data instanceof Layer1ApiUserMessageModifyIndicator
                || data instanceof Layer1ApiUserMessageModifyScreenSpacePainter
                || data instanceof Layer1ApiDataInterfaceRequestMessage
                || data instanceof Layer1ApiSoundAlertMessage
                || data instanceof Layer1ApiSoundAlertCancelMessage
                || data instanceof Layer1ApiUserMessageModifyActionToAllInstruments
                || data instanceof Layer1ApiUserMessageModifyStrategiesMainMenu
                || data instanceof Layer1ApiUserMessageReloadStrategyGui
                || data instanceof Layer1ApiUserMessageSubscribeActiveDepth
                || data instanceof Layer1ApiHistoricalDataLoadedMessage;
    }
}
