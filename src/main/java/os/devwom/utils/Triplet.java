/*
 * Holds three values of any types in public final fields; create builds one with the types
 * inferred from its arguments.
 */
package os.devwom.utils;

/** Three values, after android.util.Pair */
public class Triplet<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    public Triplet(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triplet<A, B, C> create(A a, B b, C c) {
        return new Triplet<A, B, C>(a, b, c);
    }
}
