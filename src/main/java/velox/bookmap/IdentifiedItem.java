/*
 * Item that has an index, which may be null.
 */
package velox.bookmap;

public interface IdentifiedItem {
	Integer getIndex();
}
