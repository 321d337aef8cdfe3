package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

import velox.api.layer1.Layer1ApiBasicListenable;

/**
 * Keeps an ordered list of composite listeners for subclasses to read. Registering a listener that
 * is already present, judged by equals, adds nothing.
 */
public class ListenerRegistry extends Layer1ApiBasicListenable {

  protected final List<CompositeListener> listeners = new ArrayList<>();

  public void registerListener(CompositeListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

}
