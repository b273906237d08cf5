/*
 * Stand-in for support-v4's Pair, which the served support-v4 19.1.0 lacks: the two fields that
 * SMFragment reads.
 */
package android.support.v4.util;

/**
 * No equals or hashCode, unlike support-v4's Pair.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
