/* Stand-in for kotlin's Pair as the minified Java callers build it; wh.S hands it on to kotlin.Pair. */
package unnamed;

public final class qk<A, B> {
    public final A a;
    public final B b;

    public qk(A first, B second) {
        a = first;
        b = second;
    }
}
