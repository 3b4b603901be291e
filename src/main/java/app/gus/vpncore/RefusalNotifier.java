/*
 * Reads notices[key] from the options and gives up silently when any part is missing, when the
 * title is empty, or when notifications are disabled. Only then does it create the channel, build
 * the notification with the tunnel icon and the app's launch intent, and post it under one fixed
 * id, so repeated notices share a single slot.
 */
package app.gus.vpncore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

import unnamed.aj;
import unnamed.bj;
import unnamed.jk;
import unnamed.v9;

/**
 * Posts a notice whose title and text are looked up by key in the
 * `notices` map of the core options. A notice without a title is not
 * shown, and nothing is posted while notifications are disabled.
 *
 * The channel is named by the `channel` option, or by the app label
 * when that option is empty.
 */
public final class RefusalNotifier {

    private final Context context;
    private final JSONObject options;

    public static final String CHANNEL_ID = "vpn_core_refusal";

    /**
     * This id differs from ReleaseNotifier.NOTIFICATION_ID (31759), so the two kinds of notice do
     * not share a slot.
     */
    public static final int NOTIFICATION_ID = 31760;

    public RefusalNotifier(Context context, JSONObject options) {
        this.context = context;
        this.options = options;
    }

    public void notify(String key) {
        if (options == null) return;
        JSONObject notices = options.optJSONObject("notices");
        if (notices == null) return;
        JSONObject strings = notices.optJSONObject(key);
        if (strings == null) return;
        // optString returns an empty string for a missing key, so a missing title and an empty
        // title both end the call here.
        String title = strings.optString("title");
        if (title.length() == 0) return;
        String text = strings.optString("text");

        jk notifications = new jk(context);
        if (!notifications.b.areNotificationsEnabled()) return;

        // A missing channel option also becomes an empty string, which makes createChannel use the
        // app label.
        String channel = options.optString("channel");
        createChannel(channel);
        bj notification = new bj(context, CHANNEL_ID);
        notification.F.icon = R.drawable.vpn_core_ic_tunnel;
        notification.e = bj.c(title);
        notification.l = Notification.PRIORITY_HIGH;
        notification.e(Notification.FLAG_AUTO_CANCEL, true);
        notification.h = launchIntent();
        // The body and the expanded text style are set only for non-empty text, so a notice with
        // only a title has no body.
        if (text.length() > 0) {
            notification.f = bj.c(text);
            aj style = new aj(0);
            style.f = bj.c(text);
            notification.f(style);
        }
        try {
            // A SecurityException from posting is swallowed, so notify never fails for lack of
            // permission.
            notifications.b(null, NOTIFICATION_ID, notification.a());
        } catch (SecurityException unused) {}
    }

    private void createChannel(String named) {
        // Channels exist only from API 26. Older versions post without one.
        if (Build.VERSION.SDK_INT < 26) return;
        String name = named.length() == 0
                ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()
                : named;
        v9.c();
        NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
        // Creating a channel that already exists is allowed. Android keeps the user's settings for
        // it and only updates its name.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private PendingIntent launchIntent() {
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent the notification is posted with no tap action.
        if (intent == null) return null;
        return PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

}
