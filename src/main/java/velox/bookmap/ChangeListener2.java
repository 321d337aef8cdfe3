package velox.bookmap;

/**
 * A change callback without arguments, used for both value and layout notifications.
 */
public interface ChangeListener2 {

    public void onChanged();
}
