/*
 * Plays sound files on a thread pool and keeps a sorted table from sound names to file paths. The
 * table normally gets two built-in defaults, plus files accepted by the FileWatcher's wav matcher
 * in the configured sounds directory. Each play request becomes a SoundEvent tied to an owner, and
 * it is refused while that owner holds an equal event. Players remove their own entries when they
 * end or fail. Files are validated by playing them before their path is stored. A watch thread
 * plays a probe sound each second to track whether audio works, tells availability listeners when
 * that changes, and collects finished tasks, until close or a stop request.
 */
package velox.bookmap;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.common.Log;

public class SoundNotifier implements Closeable{
    private static final SoundNotifier INSTANCE = new SoundNotifier();
    private final ThreadPoolExecutor executor;
    /**
     * Kept as a field so that unregisterSound can remove a task that has not started from the
     * pool's queue.
     */
    private final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * Active events and their players. An entry lives from submission until the player ends,
     * errors or is dequeued.
     */
    private final Map<SoundEvent, SoundPlayer> subscriptions = new ConcurrentHashMap<>();
    /**
     * Future of each active player, used to test whether its task is still queued.
     */
    private final Map<SoundEvent, Future> playerFutures = new ConcurrentHashMap<>();
    /**
     * Events per owner. This lets a second, equal event for the same owner be refused while the
     * first is active.
     */
    private final Map<Object, Set<SoundEvent>> subscriptionsByOwner = new ConcurrentHashMap<>();
    /**
     * Every submitted task's future. Code that changes it or iterates it also synchronizes on the
     * set itself.
     */
    private final Set<Future> pendingFutures = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final FileWatcher pathKeys = FileWatcher.getInstance();
    /**
     * Sound name to path. Because this is a skip-list map, names are kept in sorted key order.
     */
    private final Map<String, String> soundPaths = new ConcurrentSkipListMap<>();
    /**
     * Told register(key) when a name is stored and unregister(key) when a watched file is deleted.
     */
    private final Set<StringEventListener> pathListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<SoundAvailabilityListener> availabilityListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Thread watchThread;
    /**
     * False until the first probe finishes, then follows the latest probe result.
     */
    private volatile boolean soundAvailable;
    private volatile boolean closed = false;

    private SoundNotifier() {
        // With 10 core threads and an unbounded queue, the pool never grows past 10 threads
        // despite the Integer.MAX_VALUE maximum. Further tasks wait in taskQueue.
        executor = new ThreadPoolExecutor(10, Integer.MAX_VALUE, 1000L, TimeUnit.MICROSECONDS, taskQueue);
        watchThread = TimerFactory.newThread(() -> {
            // Each round drains finished futures, starts one probe playback and sleeps one second.
            while (!isStopped()) {
                Set<Future> temp = new HashSet<>();
                // Done futures are moved out under the lock and checked only afterwards, so get is
                // never called while the lock is held.
                synchronized (pendingFutures) {
                    for (Iterator<Future> iterator = pendingFutures.iterator(); iterator.hasNext();) {
                        Future future = iterator.next();
                        if (future.isDone()) {
                            iterator.remove();
                            temp.add(future);
                        }
                    }
                }
                temp.forEach(e -> {
                    try {
                        // These futures are done, so get does not block. If a task threw, get
                        // throws too, and that exception is rethrown wrapped.
                        e.get();
                    } catch (Exception ex) {
                        throw new IllegalStateException("Not Sound Exception", ex);
                    }
                });
                // The true argument marks the probe event as completed on creation. Because the
                // owner is always this notifier, a probe is refused, and its empty onStop runs,
                // while an equal one is still registered.
                playSoundWithRepeat("/resources/sounds/bicycle_bell.wav", true, this, new PlaybackListener() {
                    // Captured when the listener is built, before the probe plays, so availability
                    // is compared with the value at that moment.
                    final boolean wasAvailable = isSoundAvailable();
                    
                    @Override
                    public void onStart(SoundEvent event) {
                    }
                    
                    @Override
                    public void onStop() {
                    }
                    
                    @Override
                    public void onEnd(SoundEvent event) {
                        soundAvailable = true;
                        notifyAvailability(soundAvailable);
                    }
                    
                    @Override
                    public void onError(SoundEvent event, Throwable e) {
                        Log.error("Sound not available");
                        soundAvailable = false;
                        notifyAvailability(soundAvailable);
                    }

                    private void notifyAvailability(boolean available) {
                        // Notifies only on a change. For example, if wasAvailable is false and the
                        // probe ends, then available is true, and every listener gets onAvailable.
                        if(wasAvailable != available) {
                            synchronized (pendingFutures) {
                                // Listeners are called from a separate pool task, tracked in
                                // pendingFutures like any other task.
                                pendingFutures.add(executor.submit(() -> {
                                    availabilityListeners.forEach(e -> {
                                        if(available) {
                                            e.onAvailable();
                                        } else {
                                            e.onUnavailable();
                                        }
                                    });
                                }));
                            }
                        }
                    }
                });
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. The loop still keeps running until isStopped
                    // returns true.
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Without a sounds directory no folder is watched, and only names added through
        // putSoundPath exist.
        if (BuildFlags.soundsDirectory != null) {
            pathKeys.subscribe(pathKeys.getWavMatcher(), BuildFlags.soundsDirectory.toString(), new PathWatchListener() {
                
                @Override
                public void onCreated( Path path) {
                    registerPath(path);
                }
                
                @Override
                public void onDeleted( Path path) {
                    // Removes the name derived from the path without checking the file, then tells
                    // every path listener to unregister it.
                    String key = pathKeys.getFileBaseName(path);
                    soundPaths.remove(key);
                    pathListeners.forEach(z -> z.unregister(key));

                }
                
                @Override
                public void onModified( Path path) {
                    // A modification is handled as a delete followed by a create. The name is
                    // unregistered and returns only if the file still plays.
                    onDeleted(path);
                    onCreated(path);
                }
                
                @Override
                public void onChanged( Path path) {
                    registerPath(path);
                }
            });
        }
        // Initial probe. Success and failure both register the two default names.
        playSoundWithRepeat("/resources/sounds/bicycle_bell.wav", true, this, new PlaybackListener() {
            
            @Override
            public void onStart( SoundEvent event) {
            }
            
            @Override
            public void onStop() {
            }
            
            @Override
            public void onEnd( SoundEvent event) {
                soundAvailable = true;
                putSoundPath("Notes notification default",
                        "/resources/sounds/note_notification_default.wav");
                putSoundPath("On trade notification default",
                        "/resources/sounds/bicycle_bell.wav");
            }
            
            @Override
            public void onError( SoundEvent event,  Throwable e) {
                Log.error("Sound not available");
                // onEnd sets soundAvailable to true and adds the defaults. The assignment after it
                // resets the flag to false, so these two steps must stay in this order.
                onEnd(event);
                soundAvailable = false;
            }
        });
        watchThread.start();
    }
    
    public static SoundNotifier getInstance() {
        return INSTANCE;
    }
    
    @Override
    public synchronized void close() {
        // Cancels running and queued plays. With closed set, later requests return without calling
        // their listener.
        executor.shutdownNow();
        closed = true;
    }
    
    public boolean isStopped() {
        // Either a local close or the global stop flag ends the watch loop and makes registerSound
        // ignore new requests.
        return closed || BuildFlags.stopRequested;
    }
    
    public void putSoundPath(String key, String path) {
        soundPaths.put(key, path);
        pathListeners.forEach(z -> z.register(key));
    }
    
    public synchronized void playSoundForOwner( Object owner,  String sound) {
        playSoundOwned(owner, false, sound, noOpListener());
    }
    
    public synchronized void playSound( String sound,  PlaybackListener listener) {
        // A random Float as owner gives nearly every call its own owner, so repeated plays of one
        // sound are rarely refused. An unknown name yields a null path from getSoundPath.
        registerSound(ThreadLocalRandom.current().nextFloat(), false, 0, getSoundPath(sound), listener, false);
    }
    
    public synchronized void playFile( File soundFile, boolean autoClose,  PlaybackListener listener) {
        // Plays by absolute path without going through the name table. autoClose sets the event's
        // completed flag.
        registerSound(ThreadLocalRandom.current().nextFloat(), false, 0, soundFile.getAbsolutePath(), listener, autoClose);
    }
    
    public synchronized void playSoundOwned( Object owner, boolean logic,  String sound,
             PlaybackListener listener) {
        scheduleSound(owner, logic, 0, sound, listener);
    }
    
    public synchronized void scheduleSound(Object owner, boolean logic, int offset,  String sound, PlaybackListener listener) {
        // The owner and the event decide refusal: a second, equal event for the same owner gets
        // onStop instead of playing.
        registerSound(owner, logic, offset, getSoundPath(sound), listener, false);
    }
    
    public String getSoundPath( String sound) {
        return soundPaths.get(sound);
    }
    
    private synchronized void playSoundWithRepeat( String sound, boolean logic, Object owner,  PlaybackListener listener) {
        // The parameter named logic is passed on as autoClose, and the event's logic flag is
        // always false on this path.
        registerSound(owner, false, 0, sound, listener, logic);
    }
    
    private synchronized void registerSound( Object owner, boolean logic, int offset,  String sound,  PlaybackListener listener, boolean autoClose) {
        // After close or a stop request the call is dropped silently, and the listener is not
        // told.
        if (isStopped()) {
            return;
        }
        if (listener == null) {
            throw new IllegalArgumentException("SoundNotificationStatusListener can't be null, use empty listener instead");
        }
        SoundEvent event = new SoundEvent(logic, offset, sound, owner);
        event.setCompleted(autoClose);
        // Only an event new for this owner is played. Otherwise the caller's listener gets onStop
        // at once, on the calling thread.
        if (addOwnerSubscription(owner, event)) {
            // additional listener to handle disposing
            submitSubscription(event, new SoundPlayer(event, listener, new PlaybackListener() {
                @Override
                public void onStart( SoundEvent event) {
                    
                }
                @Override
                public void onStop() {
                    throw new IllegalStateException("should not be executed");
                }
                @Override
                public void onEnd( SoundEvent event) {
                    // Cleanup when the player ends or fails. It takes the event out of both maps
                    // and the owner set, so the owner can play an equal event again.
                    removeSubscription(event);
                    removeOwnerSubscription(owner, event);
                }
                @Override
                public void onError( SoundEvent event,  Throwable ex) {
                    onEnd(event);
                }
            }));
            Log.traceFree("registered notification, repeatable=",logic,", subscription=",event.hashCode());
        } else {
            listener.onStop();
        }
    }
    
    public synchronized void unregisterSound( SoundEvent subscription) {
        // A subscription that is unknown or already finished goes straight to the log line.
        SoundPlayer player = subscriptions.get(subscription);
        if (player != null) {
            Future future = playerFutures.get(subscription);
            // submit returns the FutureTask that sits in the pool queue, so removing it succeeds
            // only if the task has not started. A started task is not in the queue.
            if (future instanceof Runnable && taskQueue.remove(future)) {
                // The queued task will never run, so its entries are dropped here.
                synchronized (pendingFutures) {
                    pendingFutures.remove(future);
                }
                removeSubscription(subscription);
                removeOwnerSubscription(subscription.getTag(), subscription);
            }
            // Runs in both cases. For a player that has started, this method removes none of the
            // map entries itself.
            player.stop();
        }
        Log.traceFree("unregistered notification, subscription=",subscription.hashCode());
    }
    
    public synchronized void unregisterOwner( Object owner) {
        // owner must not be null, because equals is called on it. The concurrent key set tolerates
        // unregisterSound removing entries during the stream.
        subscriptions.keySet().stream()
        .filter(sub ->  owner.equals(sub.getTag()))
        .forEach(this::unregisterSound);
    }
    
    private void submitSubscription( SoundEvent subscription,  SoundPlayer player) {
        // The player is put in the map before its task is submitted, so its end listener finds an
        // entry to remove even if it ends at once.
        subscriptions.put(subscription, player);
        synchronized (pendingFutures) {
            Future future = executor.submit(player);
            playerFutures.put(subscription, future);
            // If the player already ended and removed its subscription before the put above, the
            // stale future is dropped so that playerFutures does not keep it.
            if (!subscriptions.containsKey(subscription)) {
                playerFutures.remove(subscription, future);
            }
            // Added under the same lock that the watch thread drains with.
            pendingFutures.add(future);
        }
    }
    
    private void removeSubscription( SoundEvent subscription) {
        subscriptions.remove(subscription);
        playerFutures.remove(subscription);
    }
    
    private synchronized boolean addOwnerSubscription( Object owner,  SoundEvent subscription) {
        synchronized (subscriptionsByOwner) {
            boolean result = false;
            Set<SoundEvent> set = subscriptionsByOwner.get(owner);
            if (set == null) {
                set = Collections.newSetFromMap(new ConcurrentHashMap<>());
                subscriptionsByOwner.put(owner, set);
            }
            // SoundEvent equality decides duplicates. The method returns true only if the event
            // was absent and has now been added.
            boolean containsSubscription = set.contains(subscription);
            if(!containsSubscription) {
                set.add(subscription);
            }
            result = !containsSubscription;
            return result;
        }
    }
    
    private void removeOwnerSubscription( Object owner,  SoundEvent subscription) {
        // Uses the same lock as addOwnerSubscription, so an empty set cannot be dropped just as
        // another thread adds to it.
        synchronized (subscriptionsByOwner) {
            Set<SoundEvent> set = subscriptionsByOwner.get(owner);
            if (set != null) {
                set.remove(subscription);
                // Empty sets are dropped so that owners without active events do not stay in the
                // map.
                if (set.isEmpty()) {
                    subscriptionsByOwner.remove(owner);
                }
            }
        }
    }
    
    public void registerNewSoundFile( File f, FileStore fileStore) {
        // Without a sounds directory nothing is validated or saved.
        if (BuildFlags.soundsDirectory == null) {
            Log.warn("registerNewSoundFile called when no sound path provided, ignoring");
            return;
        }
        INSTANCE.validateFile(f, playable -> {
            // A playable file is saved with true and copied into the sounds directory. The copy's
            // callbacks load the result or save it under the assigned name. An unplayable file is
            // only saved with false.
            if (playable) {
                fileStore.save(f, true);
                FileWatcher.getInstance().copyFile(f, new File(BuildFlags.soundsDirectory.toString()), true, new FileRegistrationCallback() {
                    
                    @Override
                    public void onFileRegistered( File file) {
                        fileStore.load(file);
                    }
                    
                    @Override
                    public void onFileRegisteredAs( File file,  String name) {
                        fileStore.saveAs(file, name);
                    }
                });
            } else {
                fileStore.save(f, false);
            }
        });
    }
    
    private void registerPath( Path touched) {
        // The empty callback ignores the result, because storing happens inside
        // validateAndStorePath.
        validateAndStorePath(touched, result -> {
        });
    }
    
    private void validateAndStorePath( Path touched,  ValidationCallback callback) {
        String key = pathKeys.getFileBaseName(touched);
        // An existing key is only logged. A playable new file then overwrites its path.
        if (soundPaths.containsKey(key)) {
            Log.trace("sound file replaced or with same name" + touched.toAbsolutePath());
        }
        validatePath(touched, result -> {
            Log.traceFree("playable=",result,"Key=\"",key,"\", value=\"",touched.toAbsolutePath().toString()+"\"");

            // The callback runs before the path is stored and before listeners are told.
            callback.validationComplete(result);
            if(result) {
                soundPaths.put(key, touched.toAbsolutePath().toString());
                pathListeners.forEach(z -> z.register(key));
            }
        });
    }

    public void validatePath( Path path,  ValidationCallback callback) {
        validateFile(path.toFile(), callback);
    }
    public void validateFile( File f,  ValidationCallback callback) {
        // Validation is a real playback of the file with autoClose set to true. Its end or error
        // decides the result.
        playFile(f, true, new PlaybackListener() {
            
            @Override
            public void onStart( SoundEvent event) {
            }
            
            @Override
            public void onStop() {
                throw new IllegalStateException();
            }
            
            @Override
            public void onEnd( SoundEvent event) {
                Log.info("Validation of sound successful for " + f.getName());
                callback.validationComplete(true);
            }
            
            @Override
            public void onError( SoundEvent event,  Throwable e) {
                Log.error("Sound check failed for " + f.getName(), e);
                callback.validationComplete(false);
            }
        });
    }

    public Collection<String> getSoundNames() {
        // Returns a read-only, live view of the names, sorted because soundPaths is a skip-list
        // map.
        return Collections.unmodifiableSet(soundPaths.keySet());
    }
    

    public boolean isSoundAvailable() {
        return this.soundAvailable;
    }
    

    public void addPathListener(StringEventListener listener) {
        this.pathListeners.add(listener);
    }
    
    public static PlaybackListener noOpListener() {
        // Returns a new do-nothing listener on each call, for callers that need one because
        // registerSound rejects null.
        return new PlaybackListener() {
            
            @Override
            public void onStart( SoundEvent event) {
            }
            
            @Override
            public void onStop() {
            }
            
            @Override
            public void onEnd( SoundEvent event) {
            }
            
            @Override
            public void onError( SoundEvent event,  Throwable e) {               
            }
        };
    }
}
