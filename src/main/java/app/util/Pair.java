/*
 * Fixed two-value holder with null-safe, component-by-component equality.
 */
package app.util;

import java.util.Objects;

public final class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof Pair)) return false;
        Pair pair = (Pair) o;
        return Objects.equals(pair.first, first) && Objects.equals(pair.second, second);
    }

    @Override
    public final int hashCode() {
        Object obj = first;
        // XOR of the component hashes, so Pair(a, b) and Pair(b, a) hash alike, and a null
        // component counts as 0.
        return (obj == null ? 0 : obj.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public final String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
