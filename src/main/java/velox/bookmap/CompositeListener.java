package velox.bookmap;

/**
 * One listener type that takes data callbacks, source commands and messages, and counter updates.
 */
public interface CompositeListener
    extends BookmapDataListener, SourceListener {

  public void onCounterUpdate(String alias, int weirdest);

}
