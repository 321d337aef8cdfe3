/*
 * Enumerates five result kinds; ordinals follow declaration order.
 */
package velox.bookmap;

public enum  FileResultType {FILE, RESULT,OK, INVALID, FILE_URL}
