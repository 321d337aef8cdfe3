/*
 * Watches a symbol's order book imbalance and plays a spoken sound alert when it crosses the
 * configured threshold. Trade and depth updates feed an OrderbookImbalanceTracker. After each
 * update, checkThreshold compares the new imbalance, as a whole percentage, with the one last
 * recorded. Alerts are limited to one per second and to one in flight: synthesis and sending run
 * on a single background thread, and the flag blocking new alerts is cleared only when the host
 * reports the sound as done.
 */
package velox.bookmap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.layers.utils.SoundSynthHelper;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.config.beans.studies.OrderbookImbalanceSettings;

@Layer1StrategyName("Orderbook Imbalance Notification Manager")
public class OrderbookImbalanceNotifier {
    private OrderbookImbalanceTracker calculator;
    private String alias;
    private BookmapApi host;
    private OrderbookImbalanceSettings settings;
    /**
     * A single thread keeps alert synthesis and sending in order and off the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the imbalance at the last alert or downward crossing, not at the last update; it
     * starts at 0.
     */
    private volatile double lastImbalance;
    private volatile long lastNotifyTime;
    private volatile boolean isNotifying;

    /**
     * Settings are read from the stored chart settings for the alias when the notifier is
     * constructed.
     */
    public OrderbookImbalanceNotifier(String alias, BookmapApi host) {
        this.alias = alias;
        this.host = host;
        this.settings = SettingsManager.getInstance().getChartSettings(alias).getStudies().getOrderbookImbalance();
        calculator = new OrderbookImbalanceTracker(settings, false);
    }

    public void onTrade(DepthEvent e) {
        calculator.update(e);
        checkThreshold(calculator.getImbalance());
    }

    public void onDepth(DepthBook e) {
        calculator.setOrderBook(e);
        checkThreshold(calculator.getImbalance());
    }

    public void setSettings(OrderbookImbalanceSettings settings) {
        calculator.setSettings(settings);
        this.settings = settings;
        checkThreshold(calculator.getImbalance());
    }

    private void checkThreshold(double imbalance) {
        int soundNotifThreshold = settings.getSoundNotifThreshold();
        long valueImbalance = Math.round(Math.abs(imbalance) * 100);
        long valueLast = Math.round(Math.abs(lastImbalance) * 100);
        OrderbookImbalanceSettings.NotifyWhen notifyWhen = settings.getNotifyWhen();

        // ASK negates the imbalance, so a strong ask side reads as a positive percentage. BID uses
        // the imbalance as it is, and BOTH uses its magnitude. Example with threshold 30 in BOTH:
        // a last value of 0.20 and a new value of 0.35 give 20 and 35, which is a crossing
        // upwards.
        switch (notifyWhen) {
            case ASK:
                valueImbalance = Math.round(imbalance * -100);
                valueLast = Math.round(lastImbalance * -100);
                break;
            case BID:
                valueImbalance = Math.round(imbalance * 100);
                valueLast = Math.round(lastImbalance * 100);
                break;
            case BOTH:
                valueImbalance = Math.round(Math.abs(imbalance) * 100);
                valueLast = Math.round(Math.abs(lastImbalance) * 100);
        }

        // Reaching the threshold from below it counts as crossing upwards.
        boolean crossedUpwards = valueImbalance >= soundNotifThreshold && valueLast < soundNotifThreshold;
        boolean crossedDownwards = valueImbalance < soundNotifThreshold && valueLast >= soundNotifThreshold;
        // A sign flip above the threshold also alerts, but only in BOTH mode, where the magnitude
        // alone shows no crossing. Example: last 0.40 and now -0.40 give 40 and 40, so there is no
        // crossing, yet the side has changed.
        boolean sideChange = valueImbalance > soundNotifThreshold &&
                ((imbalance > 0 && !(lastImbalance > 0)) ||
                        ((lastImbalance > 0) && !(imbalance > 0))) &&
                notifyWhen == OrderbookImbalanceSettings.NotifyWhen.BOTH;
        long currentTimeMillis = System.currentTimeMillis();
        // One second must pass since the last alert was sent.
        boolean delayElapsed = currentTimeMillis - lastNotifyTime > 1000;

        // An early return records nothing, so the next call still compares against the last
        // recorded imbalance.
        if (!delayElapsed || !(crossedUpwards || crossedDownwards || sideChange) || isNotifying) {
            return;
        }

        // A downward crossing only records the imbalance, which re-arms the upward check without
        // making a sound.
        if (crossedDownwards) {
            lastImbalance = imbalance;
            return;
        }

        // Set before the hand-off so that later updates are ignored until the host reports the
        // sound as DONE.
        isNotifying = true;
        final boolean sideGlobal = imbalance > 0;
        final long balanceGlobal = valueImbalance;

        executor.execute(() -> {
            String message = OrderbookImbalanceSettingsPanel.formatVoiceMessage(settings.getVoiceMessageTemplate(), alias, sideGlobal, "" + balanceGlobal);
            byte[] buf = SoundSynthHelper.synthesize(message);
            host.setProperty(alias, new Layer1ApiSoundAlertMessage(buf, "Imbalance alert(" + message + ")", 1L, null, (alert, status) -> {
                if (status == Layer1ApiSoundAlertMessage.SoundAlertStatus.DONE) isNotifying = false;
            }, OrderbookImbalanceNotifier.class, alias));
            // The time and imbalance are recorded on the worker, using the values from the
            // triggering call, after the alert has been handed to the host.
            lastNotifyTime = currentTimeMillis;
            lastImbalance = imbalance;
        });
    }
}
