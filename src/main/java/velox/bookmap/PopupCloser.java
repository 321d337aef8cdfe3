package velox.bookmap;

/**
 * Lets an item shown in a popup close that popup once the user has made a choice.
 */
public interface PopupCloser {

    void close();
}
