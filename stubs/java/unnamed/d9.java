/*
 * Stand-in for the Flutter embedding's activity binding (minified): the activity and the listeners
 * plugins register. The host hands activity and permission results to them, as the activity would.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class d9 implements o0 {
    public final Activity a;
    /** Permission-result listeners. */
    public final Set<nl> b = new LinkedHashSet<>();
    /** Activity-result listeners. */
    public final Set<ll> c = new LinkedHashSet<>();

    public d9(Activity activity) {
        a = activity;
    }

    public void a(ll listener) {
        c.add(listener);
    }

    /** Host side: an activity result, offered to each listener until one takes it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ll listener : new ArrayList<>(c)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) return true;
        }
        return false;
    }

    /** Host side: a permission result, offered to each listener until one takes it. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (nl listener : new ArrayList<>(b)) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) return true;
        }
        return false;
    }
}
