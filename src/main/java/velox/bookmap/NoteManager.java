/*
 * Keeps price notes for one chart keyed by integer price, tracks which prices changed so a
 * consumer can drain them, and reports notification-relevant changes to a NoteListener. Notes that
 * carry a textPrice instead of a resolved price wait in a separate map until updateRange formats
 * the scanned prices and finds a matching string. Once matched, they are stored like any other
 * note. The constructor draws an id unique across all instances, hands it to the listener, and
 * registers a range listener that flips notification flags by storing modified copies. Every
 * state-changing public method is synchronized on the instance, so notes, updatedPrices and the
 * refresh flag change together.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ThreadLocalRandom;

import velox.api.layer1.common.Log;
import velox.opengl.painter.data.Note;

public class NoteManager {
    /**
     * Shared by every instance; ids are only ever added here, so each manager's id stays distinct
     * from all earlier ones.
     */
    private static Set<Integer> usedIds = Collections.newSetFromMap(new ConcurrentSkipListMap<>());
    private final NoteListener listener;
    private final Integer id;
    /**
     * Resolved notes by price; the TreeMap keeps ascending price order, which drainPending and
     * copyAllNotes follow.
     */
    private TreeMap<Integer, Note> notes = new TreeMap<Integer, Note>();
    /**
     * Prices touched since the last drain; a price whose note is gone is reported as removed
     * rather than updated.
     */
    private TreeSet<Integer> updatedPrices = new TreeSet<Integer>();

    /**
     * Notes whose price is still a formatted string, grouped by that string, waiting for
     * updateRange to resolve them.
     */
    private TreeMap<String, List<Note>> textPriceNotes = new TreeMap<String, List<Note>>();
    private boolean needsRefresh = true;
    private int offset = 0;
    private int previousReferenceIndex;
    private int previousDepth;
    private boolean containsTextPriceNote;
    /**
     * Largest absolute price field seen on a text-price note; updateRange widens its scan by this
     * much on both sides.
     */
    private int maxPriceStepOfTextPriceNotes = 0;
    /**
     * Records the notify flag of the latest putNote call; isNotifying reads it without taking the
     * lock.
     */
    private boolean isAddingNote = false;

    public NoteManager(NoteListener listener) {
        id = generateId();
        this.listener = listener;
        listener.onIdCreated(id);
        listener.registerListener(new IntRangeListener() {
            @Override
            public void onLower(int price) {
                Note note = getNote(price);
                if (note == null) {
                    return;
                }
                // Only a note not already in progress is replaced. The copy keeps the same
                // priority, so putNote's priority check passes and the copy, marked started and in
                // progress, replaces the original.
                if (!note.isNotificationInProgress) {
                    Note newNote = note.copy();
                    newNote.isNotificationInProgress = true;
                    newNote.isNotificationStarted = true;
                    putNote(newNote, true);
                }
            }

            @Override
            public void onUpper(int price) {
                Note note = getNote(price);
                if (note == null) {
                    return;
                }
                // Clears only the in-progress flag; isNotificationStarted stays set.
                if (note.isNotificationInProgress) {
                    Note newNote = note.copy();
                    newNote.isNotificationInProgress = false;
                    putNote(newNote, true);
                }
            }
        });
    }

    public interface NoteListener {
        public void onNoteAdded(Note note);
        public void onNoteRemoved(Note note);
        public void onIdCreated(Integer id);
        public void registerListener(IntRangeListener listener);
    }

    /**
     * Fills the two caller lists from updatedPrices in ascending price order, then empties it, so
     * each change is delivered once. Example: after putNote at 100 and removeNote at 105,
     * dataNotes gets the note at 100 and removedNotes gets 105.
     */
    public synchronized void drainPending(ArrayList<Note> dataNotes, ArrayList<Integer> removedNotes) {

        for (Integer touchedPrice : updatedPrices) {
            Note note = notes.get(touchedPrice);
            if (note == null) {
                removedNotes.add(touchedPrice);
            } else {
                dataNotes.add(note);
            }
        }
        updatedPrices.clear();
    }

    /**
     * Queues every stored price for the next drain and sets the refresh flag, so a consumer
     * receives the full set again.
     */
    public synchronized void markAllPending() {
        for (Integer price : notes.keySet()) {
            updatedPrices.add(price);
        }
        needsRefresh = true;
    }

    public synchronized void putNote(Note note, boolean notifyListeners) {
        // Set even when a text-price note is queued, so isNotifying reflects the last call of any
        // kind.
        isAddingNote = notifyListeners;
        // Text-price notes skip the priority check and are appended, so several under the same
        // string are all kept; their price field is applied later in updateRange as an offset.
        if (note.textPrice != null) {
            textPriceNotes.putIfAbsent(note.textPrice, new ArrayList());
            textPriceNotes.get(note.textPrice).add(note);
            containsTextPriceNote = true;
            maxPriceStepOfTextPriceNotes = Math.max(Math.abs(note.price), maxPriceStepOfTextPriceNotes);
            // a huge maxPriceStepOfTextPriceNotes widens the scan in updateRange
            if (maxPriceStepOfTextPriceNotes > 10000) {
                assert (false) : "note.price is too big";
                Log.error("note.price is too big");
            }
        } else {
            Note oldValue = notes.get(note.price);
            // An existing note is replaced only when its priority value is greater than or equal
            // to the new one's; otherwise nothing is stored, marked or reported. Example: old 2,
            // new 1 replaces; old 1, new 2 is ignored.
            if (oldValue == null || oldValue.priority >= note.priority) {
                updatedPrices.add(note.price);
                notes.put(note.price, note);
                notifyChange(oldValue, note);
            }
        }
    }

    public synchronized Note removeNote(int price) {
        // The price is marked even when nothing was stored there, so the next drain reports it as
        // removed.
        updatedPrices.add(price);
        Note removed = notes.remove(price);
        if (removed != null) {
            listener.onNoteRemoved(removed);
        }
        return removed;
    }

    /**
     * Works from a fresh copy of the stored note and clears both notification flags. It then
     * removes the old price and stores at the new one, so a drain reports the old price removed
     * and the new one updated. The argument is only read for its price.
     */
    public synchronized Note moveNote(Note note, int newPrice) {
        Note copy = getNoteCopy(note.price);
        copy.price = newPrice;
        copy.isNotificationInProgress = false;
        copy.isNotificationStarted = false;
        removeNote(note.price);
        putNote(copy, true);
        return copy;
    }

    /**
     * Returns null when no note is stored at that price.
     */
    public synchronized Note getNoteCopy(int price) {
        Note note = notes.get(price);
        return note == null ? null : note.copy();
    }

    public synchronized void putNotes(List<Note> notesToAdd) {
        if (notesToAdd == null || notesToAdd.isEmpty()) {
            return;
        }

        for (Note item : notesToAdd) {
            putNote(item, true);
        }
    }

    public synchronized List<Note> copyAllNotes() {
        List<Note> result = new LinkedList<>();
        notes.forEach((K,V) -> {
            result.add(V.copy());
        });
        return result;
    }

    public synchronized void setOffset(int offset) {
        this.offset = offset;
    }

    public synchronized void clearAll() {
        notes.values().forEach(listener::onNoteRemoved);
        notes.clear();
        updatedPrices.clear();
        textPriceNotes.clear();
        needsRefresh = true;
        containsTextPriceNote = false;
    }

    synchronized int getOffset() {
        return offset;
    }

    /**
     * Reads and clears the flag in one locked step, so one refresh request is consumed by one
     * caller.
     */
    synchronized boolean consumeRefresh() {
        boolean refresh = needsRefresh;
        needsRefresh = false;
        return refresh;
    }

    public synchronized int getNoteCount() {
        return notes.size();
    }

    public synchronized Note getNote(int price) {
        return notes.get(price);
    }

    /**
     * Returns the TreeMap's values view, through which later changes to notes show.
     */
    public synchronized Collection<Note> getAllNotes() {
        return notes.values();
    }

    public boolean isNotifying() {
        return isAddingNote;
    }

    public synchronized void updateRange(BookmapApi host, String alias, BookSampler physicalPointer) {
        // Rescans when the reference index or depth changed since the last call, or whenever
        // text-price notes are waiting.
        if (physicalPointer.referenceIndex != previousReferenceIndex || previousDepth != physicalPointer.depthLevels || containsTextPriceNote) {
            previousReferenceIndex = physicalPointer.referenceIndex;
            previousDepth = physicalPointer.depthLevels;
            int differenceBetweenDepth = physicalPointer.depthLevels;
            // The scan runs i from -maxPriceStepOfTextPriceNotes up to depthLevels +
            // maxPriceStepOfTextPriceNotes, exclusive, with price = referenceIndex - i. Example:
            // reference 1000, depth 50 and max step 3 give i from -3 to 52 and prices 1003 down to
            // 948.
            int visibleNotesPriceStepMax = -maxPriceStepOfTextPriceNotes;
            int visibleNotesPriceStepMin = differenceBetweenDepth + maxPriceStepOfTextPriceNotes;
            for (int i = visibleNotesPriceStepMax; i < visibleNotesPriceStepMin; i++) {
                int price = previousReferenceIndex - i;
                // Each price is formatted the same way textPrice keys are expected to be, so a
                // match is exact string equality.
                String currentReducedDoublePrice = host.formatPrice(alias, price * physicalPointer.tickSize, physicalPointer.tickSize);
                // Removing the entry resolves each group once; groups whose string never appears
                // in the scanned range stay queued.
                List<Note> differenceBetweenBookRangeAndNoteTextPrice = textPriceNotes.remove(currentReducedDoublePrice);
                if (differenceBetweenBookRangeAndNoteTextPrice != null) {
                    for (Note note : differenceBetweenBookRangeAndNoteTextPrice) {
                        // The stored price is added to the matched price, so a note with price 2
                        // matched at 1000 ends at 1002. With textPrice now null, putNote stores it
                        // as resolved.
                        note.price += price;
                        note.textPrice = null;
                        putNote(note, true);
                    }
                }
            }
            // Cleared even if some groups stayed unmatched, so they are rescanned only after the
            // reference index or depth changes or another text-price note arrives.
            containsTextPriceNote = false;
        }
    }

    /**
     * Draws random ints under the class lock until one is new; Set.add returns false for a
     * duplicate, which repeats the draw.
     */
    private Integer generateId() {
        synchronized (NoteManager.class) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            Integer result;
            do {
                result = random.nextInt();
            } while (!usedIds.add(result));
            return result;
        }
    }

    public Integer getId() {
        return id;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Compares only notification-related fields and emits an add, a remove, or a remove followed
     * by an add; checks run in order and the first match returns. A new note with notifications
     * disabled, or a replacement with nothing relevant changed, produces no call. A replacement
     * where both notes have notifications disabled still emits remove and add if the notification
     * price, delay, repeat flag or sound key differs.
     */
    private void notifyChange(Note oldNote, Note newNote) {
        if (oldNote == null) {
            if (newNote.isNotificationEnabled) {
                listener.onNoteAdded(newNote);
            }
        } else {
            if (!oldNote.isNotificationEnabled && newNote.isNotificationEnabled) {
                listener.onNoteAdded(newNote);
                return;
            }
            if (oldNote.isNotificationEnabled && !newNote.isNotificationEnabled) {
                listener.onNoteRemoved(oldNote);
                return;
            }
            if (oldNote.isNotificationEnabled && newNote.isNotificationEnabled
                    && !(oldNote.isSoundNotificationEnabled == newNote.isSoundNotificationEnabled)) {
                listener.onNoteRemoved(oldNote);
                listener.onNoteAdded(newNote);
                return;
            }
            if (!(oldNote.getNotificationPrice() == newNote.getNotificationPrice())) {
                listener.onNoteRemoved(oldNote);
                listener.onNoteAdded(newNote);
                return;
            }
            if (!(oldNote.delayBeforeRepeatingMs == newNote.delayBeforeRepeatingMs)) {
                listener.onNoteRemoved(oldNote);
                listener.onNoteAdded(newNote);
                return;
            }
            if (!(oldNote.shouldRepeatNotification == newNote.shouldRepeatNotification)) {
                listener.onNoteRemoved(oldNote);
                listener.onNoteAdded(newNote);
                return;
            }
            // A null sound key on the new note never counts as a change.
            if (newNote.soundKey != null && !newNote.soundKey.equals(oldNote.soundKey)) {
                listener.onNoteRemoved(oldNote);
                listener.onNoteAdded(newNote);
                return;
            }
        }
    }

    /**
     * Reports every resolved note as removed without dropping it, so notifyAllAdded can later
     * report them again.
     */
    public synchronized void notifyAllRemoved() {
        getAllNotes().forEach(listener::onNoteRemoved);
    }

    /**
     * Routes each note through notifyChange with no old note, so only notes with notifications
     * enabled are reported.
     */
    public synchronized void notifyAllAdded() {
        getAllNotes().forEach((note) -> {
            notifyChange(null, note);
        });
    }
}
