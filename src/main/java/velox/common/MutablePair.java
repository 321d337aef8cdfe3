package velox.common;

/**
 * Two values kept together. Both fields are public and may be reassigned.
 */
public class MutablePair<A, B> {

    public A first;
    public B second;

    public MutablePair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
