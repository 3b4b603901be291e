/* Stand-in for androidx.core's ActivityCompat (minified): asks the activity for permissions. */
package unnamed;

import android.app.Activity;

public final class n0 {
    private n0() {
    }

    public static void k(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
