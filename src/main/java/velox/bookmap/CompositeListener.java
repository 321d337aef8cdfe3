package velox.bookmap;

/**
 * One listener type that takes data callbacks, source commands and messages, and counter updates.
 */
public interface CompositeListener
    extends BookmapDataListener, SourceListener {

  /**
   * A named value of the source, such as an order's queue position.
   */
  public void onCounterUpdate(String alias, int weirdest);

  /**
   * The replayed source reached its end.
   */
  public void onReplayFinished();

}
