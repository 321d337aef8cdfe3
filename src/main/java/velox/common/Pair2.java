package velox.common;

/**
 * Two values kept together. Both fields are public and may be reassigned.
 */
public class Pair2<A, B> {

    public A first;
    public B second;

    public Pair2(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
