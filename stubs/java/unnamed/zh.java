/* Stand-in for kotlin's CloseableKt (minified): closeFinally, handed on to kotlin-stdlib. */
package unnamed;

import java.io.Closeable;
import kotlin.io.CloseableKt;

public final class zh {
    private zh() {
    }

    public static void b(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
