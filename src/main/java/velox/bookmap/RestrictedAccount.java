package velox.bookmap;

/**
 * Marks instrument info of an account whose data add-ons may not access. isSizeMultiplied tells
 * that sizes are traded in lots of 100.
 */
public interface RestrictedAccount {
    boolean isSizeMultiplied();
}
