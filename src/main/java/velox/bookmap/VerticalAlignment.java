/*
 * Where drawText places a text line within the height of its box.
 */
package velox.bookmap;

enum VerticalAlignment {
  TOP, CENTER, BOTTOM
}
