package velox.bookmap;

/**
 * Groups the scroll and offset trackers so a single call shifts or rebases both of them.
 */
public class BookTrackers {
    public ProfileValues scrollTracker;
    public final PocIndicator offsetTracker;

    public BookTrackers(BookSampler book) {
        this.scrollTracker = new ProfileValues(book);
        this.offsetTracker = new PocIndicator(book);
    }

    public void shift(int current, int old, int shift, DepthBook depthBook) {
        scrollTracker.advance(current, old, shift, depthBook);
        offsetTracker.recalculate(current, old, shift);
    }

    public void rebase(DepthBook depthBook) {
        scrollTracker.update(depthBook);
    }
}
