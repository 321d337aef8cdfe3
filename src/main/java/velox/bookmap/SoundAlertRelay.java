/*
 * Plays sound alerts when trades hit subscribed prices, and notifies level listeners when each
 * alert starts and ends. User messages drive setup: NotificationRequest adds or removes
 * subscriptions keyed by a (name, id) combination and a price bucket, ListenerEntry adds multicast
 * listeners per combination, and SubscriptionRequest sets one listener per alias. On each trade
 * the price is rounded, and the buckets of every combination indexed under that alias are checked.
 * Matches are played through SoundNotifier, whose callbacks send onLower at start and onUpper at
 * end or error, and which tracks active playbacks. Instrument removal, shutdown flag messages and
 * close drop the subscriptions and stop their sounds.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.providers.data.Combination;

public class SoundAlertRelay extends Layer1ApiRelay {

    private final SoundNotifier soundManager = SoundNotifier.getInstance();
    /**
     * For each combination, a price-ordered map from price to the notifications waiting at that
     * price.
     */
    private final Map<Combination<String, Integer>, NavigableMap<Integer, Set<NotificationRequest>>> subscriptionsByCombination =
            new ConcurrentHashMap<>();
    /**
     * Index from a combination's first part to its combinations; notifyTrade matches it against
     * the trade alias, and removal uses it to find everything for an alias.
     */
    private final Map<String, Set<Combination<String, Integer>>> combinationsByAlias =
            new ConcurrentHashMap<>();
    /**
     * Notification mapped to its playing sound; added in onStart and removed in onEnd or onError,
     * and checked so the same notification is not scheduled twice.
     */
    private final Map<NotificationRequest, SoundEvent> activePlaybacks =
            new ConcurrentHashMap<>();
    /**
     * Listener per combination, told onLower when an alert starts and onUpper when it ends; a
     * no-op default is created when none exists.
     */
    private final Map<Combination<String, Integer>, IntRangeListener> levelCallbacksByCombination =
            new ConcurrentHashMap<>();
    /**
     * One listener per alias from SubscriptionRequest, looked up by notification name during
     * playback.
     */
    private final Map<String, IntRangeListener> levelCallbacksByAlias =
            new ConcurrentHashMap<>();

    public SoundAlertRelay(Layer1ApiProvider baseProvider) {
        super(baseProvider);
    }

    @Override
    public void unsubscribe(String alias) {
        sendUserMessage(new AliasedFlagMessage(alias, true));
        super.unsubscribe(alias);
    }

    private void onSignalStart(NotificationRequest notification) {
        getOrCreateListener(subscriptionCombination(notification)).onLower(notification.getPrice());
    }

    private void onSignalEnd(NotificationRequest notification) {
        getOrCreateListener(subscriptionCombination(notification)).onUpper(notification.getPrice());
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        super.onInstrumentRemoved(alias);
        Collection<NavigableMap<Integer, Set<NotificationRequest>>> removed = removeInstrument(alias);
        removed.forEach(
                a -> a.values().forEach(b -> b.forEach(
                        this::stopPlayback)));
    }

    @Override
    public void onTrade(final String alias, double price, int size, TradeInfo tradeInfo) {
        super.onTrade(alias, price, size, tradeInfo);
        notifyTrade(alias, (int) Math.round(price));
    }

    @Override
    public Object sendUserMessage(Object data) {
        if (data instanceof NotificationRequest) {
            NotificationRequest notification = (NotificationRequest) data;
            Combination<String, Integer> combination = subscriptionCombination(notification);
            // A fire-once request only stops playback; otherwise isBuy adds the subscription and
            // isSell removes it and stops any sound it has playing.
            if (notification.isFireOnce()) {
                Log.traceFree("requested stop notification for ", notification.getPrice(), ", ", notification.getName(), ", ", notification.getId());
                stopPlayback(notification);
            } else if (notification.isBuy()) {
                addSubscription(combination, notification);
            } else if (notification.isSell()) {
                removeSubscription(combination, notification);
                stopPlayback(notification);
            }

            Log.traceFree("subscribing message subscribing=", notification.isBuy(), " ", notification.getPrice());
            return new EmptyMessage();

        } else if (data instanceof AliasedFlagMessage) {
            AliasedFlagMessage flagMessage = (AliasedFlagMessage) data;
            boolean isShutdown = flagMessage.getFlag();
            if (isShutdown) {
                Collection<NavigableMap<Integer, Set<NotificationRequest>>> removed = removeInstrument(flagMessage.getAlias());
                removed.forEach(
                        a -> a.values().forEach(b -> b.forEach(
                                this::stopPlayback)));
            }

            Log.traceFree("configuration message isShutdown=", isShutdown);
            return new EmptyMessage();
        } else if (data instanceof ListenerEntry) {
            ListenerEntry l = (ListenerEntry) data;
            Combination<String, Integer> combination = toCombination(l);
            IntRangeListener intRangeListener = levelCallbacksByCombination.get(combination);
            // Any listener that is not multicast, including the no-op default from
            // getOrCreateListener, is replaced, so later entries for the same combination
            // accumulate on one multicaster.
            if (!(intRangeListener instanceof MulticastListener)) {
                intRangeListener = new MulticastListener();
                levelCallbacksByCombination.put(combination, intRangeListener);
            }
            // Indexed so that removing the instrument also removes this listener.
            indexCombination(combination);
            ((MulticastListener) intRangeListener).addListener(l.getListener());
            return new EmptyMessage();
        } else if (data instanceof SubscriptionRequest) {
            SubscriptionRequest r = (SubscriptionRequest) data;
            if (r.isSubscribe()) {
                // Only one listener per alias is kept, so a later subscribe replaces the earlier
                // one.
                levelCallbacksByAlias.put(r.getAlias(), r.getListener());
            } else {
                levelCallbacksByAlias.remove(r.getAlias());
            }
            return new EmptyMessage();
        } else {
            return super.sendUserMessage(data);
        }
    }

    @Override
    public void close() {
        super.close();
        Collection<NavigableMap<Integer, Set<NotificationRequest>>> removed = removeAll();
        removed.forEach(map -> {
            map.values().forEach(notifications -> notifications.forEach(this::stopPlayback));
            map.clear();
        });
    }

    /**
     * A combination seen for the first time is also indexed under its alias, so trades and
     * removals can find it.
     */
    private synchronized NavigableMap<Integer, Set<NotificationRequest>> getOrCreateBuckets(Combination<String, Integer> s) {
        NavigableMap<Integer, Set<NotificationRequest>> e = subscriptionsByCombination.get(s);
        if (e == null) {
            e = new ConcurrentSkipListMap<>();
            subscriptionsByCombination.put(s, e);
            indexCombination(s);
        }
        return e;
    }

    /**
     * Stopping does not remove the entry from activePlaybacks, which happens only in onEnd or
     * onError. When sound is unavailable, a repeating notification was started in notifyTrade
     * without an end, so its end is signalled here.
     */
    private synchronized void stopPlayback(NotificationRequest n) {
        SoundEvent sequence = this.activePlaybacks.get(n);
        if (sequence != null) {
            soundManager.unregisterSound(sequence);
        }
        if (!soundManager.isSoundAvailable()) {
            if (n.isRepeat()) {
                onSignalEnd(n);
            }
        }

    }

    private synchronized boolean isNotPlaying(NotificationRequest n) {
        return !activePlaybacks.containsKey(n);
    }

    /**
     * A notification can hold only one active playback, and registering a second throws.
     */
    private synchronized void registerPlayback(NotificationRequest n, SoundEvent sequence) {
        SoundEvent added = activePlaybacks.put(n, sequence);
        if (added != null) {
            throw new IllegalStateException("subscriptions for this configuration already exists");
        }
    }

    /**
     * Throws unless exactly this notification and sound pair is registered.
     */
    private synchronized void unregisterPlayback(NotificationRequest n, SoundEvent sequence) {
        if (!activePlaybacks.remove(n, sequence)) {
            throw new IllegalStateException("subscriptions are not registered");
        }
    }

    /**
     * Looks in the bucket for the notification's price; a missing map or bucket is ignored, and an
     * emptied bucket is left in place.
     */
    private synchronized void removeSubscription(Combination<String, Integer> combination, NotificationRequest notificationRequest) {
        NavigableMap<Integer, Set<NotificationRequest>> buckets = subscriptionsByCombination.get(combination);
        if (TimerFactory.isNotEmpty(buckets)) {
            Set<NotificationRequest> bucket = buckets.get(notificationRequest.getNotificationPrice());
            if (TimerFactory.isNotEmpty(bucket)) {
                bucket.remove(notificationRequest);
            }
        }
    }

    private synchronized void addSubscription(Combination<String, Integer> combination,
                                              NotificationRequest notificationRequest) {
        Integer price = notificationRequest.getNotificationPrice();
        NavigableMap<Integer, Set<NotificationRequest>> buckets = getOrCreateBuckets(combination);
        Set<NotificationRequest> bucket = buckets.get(price);
        if (bucket == null) {
            bucket = Collections.newSetFromMap(new ConcurrentHashMap<>());
            buckets.put(price, bucket);
        }
        // When an equal request is already present, the set keeps the old instance, so it is
        // removed and added again to store the newer object.
        if (!bucket.add(notificationRequest)) {
            bucket.remove(notificationRequest);
            bucket.add(notificationRequest);
        }
    }

    /**
     * Returns a read-only view, or an empty set for an alias with no combinations.
     */
    private synchronized Set<Combination<String, Integer>> getCombinations(String alias) {
        Set<Combination<String, Integer>> combinations = combinationsByAlias.get(alias);
        if (combinations == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(combinations);
    }

    private synchronized void indexCombination(Combination<String, Integer> combination) {
        String alias = combination.first;

        Set<Combination<String, Integer>> combinationsPerAlias = combinationsByAlias.get(alias);
        if (combinationsPerAlias == null) {
            combinationsPerAlias = Collections.newSetFromMap(new ConcurrentHashMap<>());
            combinationsByAlias.put(alias, combinationsPerAlias);
        }

        combinationsPerAlias.add(combination);
    }

    /**
     * Removes the alias index entry along with each combination's buckets and level listener, and
     * returns only the bucket maps that are not empty. Active playbacks are not touched here.
     */
    private synchronized Collection<NavigableMap<Integer, Set<NotificationRequest>>> removeInstrument(String alias) {
        ArrayList<NavigableMap<Integer, Set<NotificationRequest>>> removed = new ArrayList<>();
        Set<Combination<String, Integer>> combinations = combinationsByAlias.remove(alias);
        if (TimerFactory.isNotEmpty(combinations)) {
            combinations.forEach(c -> {
                NavigableMap<Integer, Set<NotificationRequest>> m = subscriptionsByCombination.remove(c);
                if (TimerFactory.isNotEmpty(m)) {
                    removed.add(m);
                }
                levelCallbacksByCombination.remove(c);
            });
        }
        return removed;
    }

    private synchronized Collection<NavigableMap<Integer, Set<NotificationRequest>>> removeAll() {
        ArrayList<NavigableMap<Integer, Set<NotificationRequest>>> removed = new ArrayList<>();

        // Keys are copied first because removeInstrument removes entries from the map being
        // iterated.
        ArrayList<String> aliases = new ArrayList<>(combinationsByAlias.keySet());
        aliases.forEach(a -> {
            Collection<NavigableMap<Integer, Set<NotificationRequest>>> r = removeInstrument(a);
            if (r.size() > 0) {
                removed.addAll(r);
            }
        });

        subscriptionsByCombination.clear();
        combinationsByAlias.clear();
        return removed;
    }

    /**
     * For each combination under the alias, only the bucket at exactly the rounded trade price
     * fires. getOrCreateBuckets here also creates an empty map for a combination that so far has
     * only listeners.
     */
    private void notifyTrade(String alias, final int price) {
        Set<Combination<String, Integer>> combinations = getCombinations(alias);
        combinations.forEach(combination -> {
            Set<NotificationRequest> subscriptions = getOrCreateBuckets(combination)
                    .get(price);
            if (subscriptions == null) {
                return;
            }
            subscriptions.forEach(
                    n -> {
                        if (n == null) {
                            return;
                        }
                        // Sound is played only if it is available, the notification has a sound,
                        // and it is not already playing; otherwise the silent path below is taken.
                        if (soundManager.isSoundAvailable() && n.hasSound() && isNotPlaying(n)) {
                            soundManager.scheduleSound(n, n.isRepeat(), n.getDelayMs(), n.getSoundKey(),
                                    new PlaybackListener() {

                                        @Override
                                        public void onStart(SoundEvent sequence) {
                                            // The per-alias listener is found by notification name
                                            // and gets the trade price, while the combination
                                            // listener gets the notification's own price.
                                            IntRangeListener listener = levelCallbacksByAlias.get(n.getName());
                                            if (listener != null) {
                                                listener.onLower(price);
                                            }
                                            FrameBlinker.getInstance().flash();
                                            getOrCreateListener(combination).onLower(n.getPrice());
                                            // Registered at start, so if the same notification
                                            // starts again before its end it throws.
                                            registerPlayback(n, sequence);
                                        }

                                        @Override
                                        public void onStop() {
                                            Log.trace("Sound skipped");
                                        }

                                        @Override
                                        public void onEnd(SoundEvent sequence) {
                                            IntRangeListener listener = levelCallbacksByAlias.get(n.getName());
                                            if (listener != null) {
                                                listener.onUpper(price);
                                            }
                                            getOrCreateListener(combination).onUpper(n.getPrice());
                                            unregisterPlayback(n, sequence);
                                        }

                                        @Override
                                        public void onError(SoundEvent sequence,
                                                            Throwable e) {
                                            IntRangeListener listener = levelCallbacksByAlias.get(n.getName());
                                            if (listener != null) {
                                                listener.onUpper(price);
                                            }
                                            Log.error("Sound playing crashed", e);
                                            getOrCreateListener(combination).onUpper(n.getPrice());
                                            unregisterPlayback(n, sequence);
                                        }
                                    });
                        } else {
                            // Without sound, the start is signalled and then ended at once unless
                            // the notification repeats; a repeating one ends only in stopPlayback.
                            onSignalStart(n);

                            if (!n.isRepeat()) {
                                onSignalEnd(n);
                            }

                        }
                    }
            );
        });
    }

    /**
     * The no-op default is stored so that callers always get a listener, and a later ListenerEntry
     * then replaces it with a multicaster.
     */
    private IntRangeListener getOrCreateListener(Combination<String, Integer> combination) {
        IntRangeListener listener = levelCallbacksByCombination.get(combination);

        if (listener == null) {
            listener = new IntRangeListener() {
                @Override
                public void onLower(int price) {
                }

                @Override
                public void onUpper(int price) {
                }
            };
            levelCallbacksByCombination.put(combination, listener);
        }

        return listener;
    }

    /**
     * Notifications key on (name, id) while ListenerEntry keys on (alias, id), so listeners match
     * only when the name equals the alias.
     */
    private Combination<String, Integer> subscriptionCombination(NotificationRequest notification) {
        return createCombination(
                notification.getName(),
                notification.getId()
        );
    }

    private Combination<String, Integer> toCombination(ListenerEntry listenerEntry) {
        return createCombination(
                listenerEntry.getAlias(),
                listenerEntry.getId()
        );
    }

    private Combination<String, Integer> createCombination(String alias, Integer id) {
        return new Combination<>(alias, id);
    }
}
