/* Stand-in for androidx.core's permission check (minified), as inlined for the notification permission. */
package unnamed;

import android.Manifest;
import android.content.Context;

public final class w0 {
    private w0() {
    }

    public static int a(Context context) {
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
    }
}
