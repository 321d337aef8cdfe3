/*
 * Fans each ColumnActionListener callback out to every listener added to it, in the backing set's
 * iteration order, which is not fixed. The set is concurrent, so a listener can be added while an
 * event is being dispatched, and adding the same listener twice still gives it only one call per
 * event.
 */
package velox.bookmap;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public class CompositeColumnActionListener implements ColumnActionListener {

    /**
     * This set is package-visible, and entries that are equal by equals are kept once.
     */
    final Collection<ColumnActionListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public void addListener(ColumnActionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onHover(ColumnType type, int y, SettingsColumn column, int x, BookmapGlPanel table) {
        listeners.forEach(l -> l.onHover(type, y, column, x, table));
    }

    @Override
    public void onHoverExit(ColumnType type, int y, SettingsColumn column, int x, BookmapGlPanel table) {
        listeners.forEach(l -> l.onHoverExit(type, y, column, x, table));
    }

    @Override
    public void onLeftClick(ColumnType type, int y, SettingsColumn column, int x, BookmapGlPanel table) {
        listeners.forEach(l -> l.onLeftClick(type, y, column, x, table));
    }

    @Override
    public void onRightClick(ColumnType type, int y, SettingsColumn column, int x, BookmapGlPanel table) {
        listeners.forEach(l -> l.onRightClick(type, y, column, x, table));
    }

}
