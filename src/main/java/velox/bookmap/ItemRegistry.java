/*
 * Declares a string-keyed item collection with calls to add, remove, rename, replace, select,
 * enable and disable items, query membership, emptiness and readiness, and control refreshing.
 */
package velox.bookmap;

interface ItemRegistry {

    void addItem(String item);

    void removeItem(String item);

    void selectItem(String item);

    void enableItem(String item);

    void disableItem(String item);

    boolean isReady();

    void renameItem(String item);

    boolean isEmpty();

    void clearItems();

    void replaceItem(String oldItem, String newItem);

    boolean containsItem(String item);

    void refresh();

    void setAutoRefresh(boolean enabled);

}
