/*
 * Marker message that carries no data and adds no members.
 */
package velox.bookmap;

public class EmptyMessage implements InjectionMessageBase {

}
