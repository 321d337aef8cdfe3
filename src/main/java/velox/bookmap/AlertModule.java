/*
 * Bundles the objects that alert and color code reach through one module: the host API, the main
 * frame, the main panel acting as color listener, the shared indicator color interface, and three
 * helpers that the constructor creates. Every field is fixed at construction, and each getter
 * returns the same reference on each call. Sound alert messages come in through
 * dispatchSoundAlert, which picks the sound alert manager operation by the message's runtime type.
 */
package velox.bookmap;

import javax.swing.JFrame;

import velox.api.layer1.messages.Layer1ApiSoundAlertCancelMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.colors.ColorsChangedListener;

public class AlertModule {
    private final BookmapApi host;
    private final JFrame frame;
    private final StrategiesDialog indicatorManager;
    private final SoundAlertManager soundAlerts;
    private final IndicatorColorInterface indicatorColors;
    private final ColorsChangedListener colorsListener;
    private final WindowSyncGroup registry;
    
    public AlertModule( BookmapApi host, JFrame frame, MainPanel mainPanel) {
        this.host = host;
        this.frame = frame;
        this.colorsListener = mainPanel;
        // Takes the static instance from ColorSettingsDialog, so reads and writes go to the
        // ColorManager singleton and not to state owned by this module.
        this.indicatorColors = ColorSettingsDialog.indicatorColors;
        // Whether trading is enabled when this module is built decides which strategies settings
        // the dialog receives.
        this.indicatorManager = new StrategiesDialog(host, frame, null, SettingsManager.getInstance().getStrategiesSettings(host.isTradingEnabled()));
        this.soundAlerts = new SoundAlertManager(host, frame);
        this.registry = new WindowSyncGroup();
    }
    
    public IndicatorColorInterface getIndicatorColors() {
        return indicatorColors;
    }

    public ColorsChangedListener getColorsListener() {
        return colorsListener;
    }
    
    @Deprecated
    public StrategiesDialog getIndicatorManager() {
        return indicatorManager;
    }

    public JFrame getFrame() {
        return frame;
    }

    public BookmapApi getHost() {
        return host;
    }
    
    public void stopAlerts() {
        soundAlerts.showDialog();
    }

    public void resetAlerts() {
        soundAlerts.clearDialog();
    }
    
    public void clearAlerts() {
        soundAlerts.refreshTimeZone();
    }
    
    public WindowSyncGroup getRegistry() {
        return registry;
    }

    /**
     * Any object other than the two sound alert message types is rejected with a RuntimeException
     * that names its class.
     */
    public void dispatchSoundAlert(Object value) {
        if(value instanceof Layer1ApiSoundAlertMessage) {
            soundAlerts.playAlert((Layer1ApiSoundAlertMessage)value);
        } else if (value instanceof Layer1ApiSoundAlertCancelMessage) {
            soundAlerts.cancelMatching((Layer1ApiSoundAlertCancelMessage) value);
        } else {
            throw new RuntimeException("Unknown message type " + value.getClass());
        }
    }
}
