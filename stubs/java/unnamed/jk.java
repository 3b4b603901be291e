/* Stand-in for androidx.core's NotificationManagerCompat (minified): the system manager and notify. */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class jk {
    public final NotificationManager b;

    public jk(Context context) {
        b = context.getSystemService(NotificationManager.class);
    }

    public void b(String tag, int id, Notification notification) {
        b.notify(tag, id, notification);
    }
}
