/*
 * Rate-limits outgoing order sends and updates. Requests are counted in fixed windows; once a
 * window's count passes the limit, that request and all later ones are queued and a dialog is
 * shown. A timer then releases one queued request per delay period, in arrival order. When the
 * timer finds the queue empty, it cancels itself, throttling ends and the dialog closes.
 * SettingsStore can override the window length, request limit and delay.
 */
package velox.bookmap;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.layers.Layer1ApiRelay;

public class ThrottlingRelay extends Layer1ApiRelay {

    public static final long SECOND_NANOS = TimeUnit.SECONDS.toNanos(1);
    private volatile boolean throttling = false;
    /**
     * Window length in the units of getCurrentTime, one second in nanoseconds by default;
     * maxRequests is the limit per window and throttlingDelay the milliseconds between released
     * requests, as used by java.util.Timer.
     */
    private long throttlingInterval = SECOND_NANOS;
    private int maxRequests = 100;
    private int throttlingDelay = 200;

    private int requestCount = 0;
    private long windowStart = 0;

    private Queue<Object> pendingRequests = new LinkedList<Object>();
    private volatile Timer drainTimer;
    private ThrottlingDialog throttleDialog;

    public ThrottlingRelay(Layer1ApiProvider provider) {
        super(provider);

        if(SettingsStore.hasSetting("ThrottlingInterval")) {
            String value = SettingsStore.getSetting("ThrottlingInterval");
            try {
                // A value that doesn't parse is logged and the default is kept; the two blocks
                // below work the same way.
                throttlingInterval = Long.parseLong(value);
            } catch (Exception ex) {
                Log.warn("cannot parse 'ThrottlingInterval: " + value);
            }
        }

        if(SettingsStore.hasSetting("ThrottlingRequests")) {
            String value = SettingsStore.getSetting("ThrottlingRequests");
            try {
                maxRequests = Integer.parseInt(value);
            } catch (Exception ex) {
                Log.warn("cannot parse 'ThrottlingRequests: " + value);
            }
        }

        if(SettingsStore.hasSetting("ThrottlingDelay")) {
            String value = SettingsStore.getSetting("ThrottlingDelay");
            try {
                throttlingDelay = Integer.parseInt(value);
            } catch (Exception ex) {
                Log.warn("cannot parse 'ThrottlingDelay: " + value);
            }
        }

    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters_) {
        if(allowRequest(orderUpdateParameters_)) {
            super.updateOrder(orderUpdateParameters_);
        }
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters_) {
        if(allowRequest(orderSendParameters_)) {
            super.sendOrder(orderSendParameters_);
        }
    }

    private boolean allowRequest(Object request) {
        boolean result;

        if(!throttling) {
            // Fixed window: the count restarts once more than the interval has passed since
            // windowStart, which starts at zero so the first request opens a window.
            if (getCurrentTime() - windowStart > throttlingInterval) {
                requestCount = 0;
                windowStart = getCurrentTime();
            }

            ++requestCount;
            // Example with the default 100: requests 1 to 100 in a window pass and the 101st is
            // queued, starting throttling; the count reset means counting starts again from zero
            // when throttling ends, even within the same window.
            if (requestCount > maxRequests) {
                requestCount = 0;
                enqueue(request);
                result = false;
            } else {
                result = true;
            }

        } else {
            // While throttling, every request is queued even if the window would allow it, so new
            // requests never overtake queued ones.
            enqueue(request);
            result = false;
        }

        return result;

    }

    private void enqueue(Object request) {
        synchronized (pendingRequests) {
            pendingRequests.add(request);

            // Only one drain timer exists at a time; a new one starts only after the previous one
            // found the queue empty and cleared the field.
            if(drainTimer == null) {
                if(!throttling) {
                    throttling = true;
                    ThrottlingDialog dialog = new ThrottlingDialog();
                    throttleDialog = dialog;
                    // Swing components are shown on the event dispatch thread.
                    SwingUtilities.invokeLater(() -> dialog.setVisible(true));
                }

                drainTimer = TimerFactory.createTimer(true);

                drainTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Object next;
                        synchronized (pendingRequests) {
                            // The emptiness check and clearing drainTimer both happen under the
                            // queue lock, so a racing enqueue either lands before the check or
                            // sees a null timer and starts a new one.
                            if (pendingRequests.isEmpty()) {
                                drainTimer.cancel();
                                stopThrottling();
                                drainTimer = null;
                                return;
                            }
                            next = pendingRequests.poll();
                        }
                        // Sent outside the lock, so a slow downstream call doesn't block new
                        // requests from being queued.
                        dispatch(next);
                    }
                }, throttlingDelay, throttlingDelay);
            }
        }
    }

    /**
     * Runs from the timer under the queue lock; the dialog is hidden and disposed on the Swing
     * thread.
     */
    private void stopThrottling() {
        throttling = false;
        ThrottlingDialog dialog = throttleDialog;
        throttleDialog = null;
        SwingUtilities.invokeLater(() -> {
            dialog.setVisible(false);
            dialog.dispose();
        });
    }

    /**
     * Calls the parent directly, skipping allowRequest, so released requests are neither counted
     * nor queued again.
     */
    private void dispatch(Object request) {
        if(request instanceof OrderSendParameters) {
            super.sendOrder((OrderSendParameters)request);
        } else if(request instanceof OrderUpdateParameters) {
            super.updateOrder((OrderUpdateParameters)request);
        }
    }

}
