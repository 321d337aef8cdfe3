package velox.api.layer1.providers.data;

import java.util.Objects;

/**
 * Two values taken together; equal when both values are equal, so it can serve as a map key.
 */
public class Combination<A, B> {
    public final A first;
    public final B second;

    public Combination(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Combination)) {
            return false;
        }
        Combination<?, ?> other = (Combination<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
