/* Stand-in for kotlin's coroutine IntrinsicsKt (minified): the suspension marker. */
package unnamed;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class ke {
    private ke() {
    }

    public static Object getCOROUTINE_SUSPENDED() {
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }
}
