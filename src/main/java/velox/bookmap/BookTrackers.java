package velox.bookmap;

/**
 * Groups the scroll and offset trackers so a single call shifts both of them. A rebase only
 * rewrites the scroll tracker's current slot from the book; the offset tracker takes its points
 * from the columns' statistics, and only when it is shifted.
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
