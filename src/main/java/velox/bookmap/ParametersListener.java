/*
 * Receives any number of ColumnType values in a single callback.
 */
package velox.bookmap;

public interface ParametersListener {
  void onParameters(ColumnType... args);
}
