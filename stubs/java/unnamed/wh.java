/* Stand-in for kotlin's MapsKt (minified): mapOf, handed on to kotlin-stdlib. */
package unnamed;

import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class wh {
    private wh() {
    }

    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> S(qk<? extends K, ? extends V>... pairs) {
        Pair<K, V>[] converted = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) converted[i] = new Pair<>(pairs[i].a, pairs[i].b);
        return MapsKt.mapOf(converted);
    }
}
