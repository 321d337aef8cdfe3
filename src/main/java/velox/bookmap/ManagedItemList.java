/*
 * Keeps NoteManager items in display order in a list and indexed by id in a map, with every method
 * synchronized on the instance. Removing an item and close both call clearAll on the managers they
 * drop, and close marks the list as closed.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;

public class ManagedItemList {
  
  private boolean closed = false;
  
  private  List<NoteManager> items = new ArrayList<>();
  
  private  Map<Integer, NoteManager> itemsById = new TreeMap<>();
  
  public synchronized NoteManager get(int index) {
    // An index at or past the end returns null instead of throwing; a negative index still throws.
    if (items.size() > index)
      return items.get(index);
    return null;
  }
  
  public synchronized void add(NoteManager manager) {
    items.add(manager);
    // A second manager with the same id is kept in the list but replaces the first one in the id
    // map.
    itemsById.put(manager.getId(), manager);
  }
  
  public synchronized void close() {
    items.forEach(NoteManager::clearAll);
    items.clear();
    itemsById.clear();
    closed = true;
  }
  
  public synchronized boolean isClosed() {
    return closed;
  }
  
  public synchronized void removeAt(int index) {
    if (items.size() > index) {
      NoteManager manager =  items.remove(index);
      if (manager != null) {
        manager.clearAll();
        itemsById.remove(manager.getId());
      }
    }
  }
  
  public synchronized void moveItem(int from, int to) {
    if (items.size() > from) {
      // Example: with 3 items, moveItem(0, 2) removes item 0, leaving 2 items, and then inserts it
      // at index 2, the end.
      NoteManager item = items.remove(from);
      if (items.size() >= to)
        items.add(to, item);
    }
  }

  public synchronized void forEachItem(Consumer<? super NoteManager> consumer) {
    Objects.requireNonNull(consumer);
    items.forEach(consumer::accept);
  }

  public synchronized int size() {
    return items.size();
  }

  public synchronized boolean isEmpty() {
    return items.isEmpty();
  }
}
