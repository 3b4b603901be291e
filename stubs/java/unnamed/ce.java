/* Stand-in for kotlin's Intrinsics (minified): null-safe equality, handed on to kotlin-stdlib. */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class ce {
    private ce() {
    }

    public static boolean c(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
