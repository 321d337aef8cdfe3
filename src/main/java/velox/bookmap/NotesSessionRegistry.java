/*
 * Keeps one NotesManager per alias, instrument and feed for cloud notes, plus at most one JS
 * manager held outside the map, and routes queries and byte payloads to them. Sessions are
 * created, updated, stopped and looked up under the lock on the session map. Each manager reports
 * back through an anonymous callback that fans reset, update and delete events out to every
 * registered NoteListener and signals note changes to the single NotesUpdateListener given at
 * construction. Until addSession registers a session, queries return null or NOT_LOADED and JS
 * payloads are dropped.
 */
package velox.bookmap;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import velox.api.layer1.data.InstrumentInfo;
import velox.config.beans.CloudNotesSettings;
import velox.config.beans.JsColumnSettings;
import velox.opengl.painter.data.Note;

public class NotesSessionRegistry {
    /**
     * Receives onNotesUpdated whenever any manager, JS or cloud, reports that its notes changed.
     */
    private final NotesUpdateListener listener;

    /**
     * The TreeMap finds entries purely through this ordering. Fields must be non-null or compare
     * throws NullPointerException, which makeKey rules out.
     */
    static final class NoteKey implements Comparable {
        public final String alias;
        public final String instrument;
        public final String feed;

        public NoteKey(String alias, String instrument, String feed) {
            this.alias = alias;
            this.instrument = instrument;
            this.feed = feed;
        }

        /**
         * Compares alias, then instrument, then feed; for example (a, X, f1) sorts before (a, X,
         * f2) because alias and instrument tie and the feeds decide.
         */
        public int compare(NoteKey o) {
            if (!alias.equals(o.alias))
                return alias.compareTo(o.alias);
            else if (!instrument.equals(o.instrument))
                return instrument.compareTo(o.instrument);
            else
                return feed.compareTo(o.feed);
        }

        @Override
        public String toString() {
            return "[" + alias + " " + instrument + " " + feed + "]";
        }

        // == or hashcode are not needed neither implemented
        @Override
        public int compareTo(Object o) {
            return compare((NoteKey) o);
        }
    }

    public enum NoteSource {
        JS, CLOUD
    }

    /**
     * Shared by every manager's callback, so one listener added here receives events from all
     * sessions.
     */
    private Set<NoteListener> listeners = new HashSet<>();

    /**
     * The single JS-sourced manager; it never enters notesByKey, and replacing it stops the
     * previous one.
     */
    private NotesManager jsNotes;
    /**
     * Cloud sessions by key; also the monitor that addSession, refreshAll, removeSession and
     * getNotes synchronize on.
     */
    private Map<NoteKey, NotesManager> notesByKey = new TreeMap<>();

    public NotesSessionRegistry(NotesUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Null parts become the text "null", so a null alias and the literal string "null" produce the
     * same key.
     */
    private NoteKey makeKey(String alias, String instrument, String feed) {
        return new NoteKey(alias == null ? "null" : alias, instrument == null ? "null" : instrument,
                feed == null ? "null" : feed);
    }

    private NotesManager findSession(String alias, String instrument, String feed) {
        NoteKey key = makeKey(alias, instrument, feed);
        return notesByKey.get(key);
    }

    public void addSession(NoteSource source, NoteRequest request) {
        synchronized (notesByKey) {
            NoteKey key = makeKey(request.alias, request.instrument, request.feed);
            // A key already mapped only has its settings updated, and only if they changed; the
            // manager is neither rebuilt nor restarted. JS managers never enter the map, so a JS
            // request normally takes the create path and replaces jsNotes.
            if (notesByKey.containsKey(key)) {
                // already exists
                NotesManager notes = notesByKey.get(key);
                if (notes.hasSettingsChanged(request)) {
                    notes.updateSettings(request);
                }
            } else {
                // create new
                NotesManager notes = new NotesManager(new NotesManager.NotesListener() {
                    @Override
                    public void onReset(byte[] tag) {
                        listeners.forEach(listener -> listener.onReset(tag));
                    }

                    @Override
                    public void onUpdate(byte[] key, NoteSource source) {
                        listeners.forEach(listener -> listener.onUpdate(key, source));
                    }

                    @Override
                    public void onDelete(byte[] key, NoteSource source) {
                        listeners.forEach(listener -> listener.onDelete(key, source));
                    }

                    @Override
                    public void onNotesChanged() {
                        NotesSessionRegistry.this.listener.onNotesUpdated();
                    }
                }, source, request);
                // The old JS manager is stopped before it is replaced, so the registry never holds
                // two running JS managers.
                if (source == NoteSource.JS) {
                    if (jsNotes != null)
                        jsNotes.stop();
                    jsNotes = notes;
                } else
                    notesByKey.put(key, notes);
                // Started while the lock is still held and after being stored, so a getNotes call
                // either misses this manager or sees it already started.
                notes.start();
            }
        }
    }

    /**
     * Stops every manager, cloud and JS, but leaves each one registered, so getNotes and getStatus
     * still find them afterwards.
     */
    public void refreshAll() {
        synchronized (notesByKey) {
            notesByKey.values().forEach(notes -> notes.stop());
            if (jsNotes != null) {
                jsNotes.stop();
            }
        }
    }

    /**
     * Only cloud sessions can be removed here. The entry leaves the map under the lock, and stop
     * runs after the lock is released. With assertions enabled, an unknown key raises
     * AssertionError; without them, nothing happens.
     */
    public void removeSession(String alias, String instrument, String feed) {
        NoteKey key = makeKey(alias, instrument, feed);
        NotesManager notes;
        synchronized (notesByKey) {
            notes = notesByKey.remove(key);
        }
        if (notes != null) {
            notes.stop();
        }
        assert notes != null;
    }

    public void addListener(NoteListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(NoteListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * For JS, alias, instrument and feed do not choose the manager but are still passed to it;
     * returns null when no matching session exists.
     */
    public List<Note> getNotes(
            NoteSource source,
            InstrumentInfo instrumentInfo,
            String alias,
            String symbol,
            String instrument,
            JsColumnSettings settings,
            String feed,
            CloudNotesSettings cloudSets) {
        synchronized (notesByKey) {
            NotesManager notes = source == NoteSource.JS ? jsNotes : findSession(alias, instrument, feed);
            return notes == null ? null
                    : notes.getNotes(alias, source, symbol, instrumentInfo, instrument, settings, cloudSets);
        }
    }

    /**
     * Null until a JS session exists; the aliases come only from the JS manager.
     */
    public List<NoteAlias> getNoteKeys() {
        return jsNotes == null ? null : jsNotes.getContractAliases();
    }

    /**
     * NOT_LOADED covers a session that was never added or has been removed; otherwise the manager
     * decides the status.
     */
    public FeedStatus getStatus(
            InstrumentInfo instrumentInfo,
            String alias,
            String symbol,
            String instrument,
            NoteSource source,
            String feed) {
        NotesManager notes = source == NoteSource.JS ? jsNotes : findSession(alias, instrument, feed);
        if (notes == null)
            return FeedStatus.NOT_LOADED;
        return notes.getAvailability(alias, symbol, instrumentInfo, instrument);
    }

    /**
     * Snapshot bytes go to handleJsNotes; this handler and the two below drop their payload while
     * no JS session exists.
     */
    public void handleSnapshot(byte[] code) {
        if (jsNotes != null)
            jsNotes.handleJsNotes(code);
    }

    /**
     * Update payloads are routed to the JS manager's handleSymbolMapping.
     */
    public void handleUpdate(byte[] code) {
        if (jsNotes != null)
            jsNotes.handleSymbolMapping(code);
    }

    /**
     * Delete payloads are routed to handleDates on the JS manager.
     */
    public void handleDelete(byte[] code) {
        if (jsNotes != null)
            jsNotes.handleDates(code);
    }

    /**
     * Resets the JS manager in place; it stays registered.
     */
    public void resetJs() {
        if (jsNotes != null)
            jsNotes.reset();
    }

    /**
     * Update and delete events carry the note source, while reset carries only a tag.
     */
    public interface NoteListener {
        void onUpdate(byte[] key, NoteSource source);

        void onReset(byte[] tag);

        void onDelete(byte[] tag, NoteSource source);
    }

    public interface NotesUpdateListener {
        void onNotesUpdated();
    }
}
