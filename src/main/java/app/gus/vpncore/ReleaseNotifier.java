/*
 * notify builds the release notice and posts it. After a post that raises no SecurityException, it
 * records the banner key under KEY_TOLD in the vpn_core_release preferences. request reads that
 * key back and returns a copy of the options with a "notified" array: the dismissed keys first,
 * then the told key. Every {version} mark in the title is replaced, not only the first. Each
 * channel setup also deletes the QUIET_CHANNEL_ID channel.
 */
package app.gus.vpncore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

import unnamed.aj;
import unnamed.bj;
import unnamed.jk;
import unnamed.v9;

/**
 * Posts the release notice for a banner sent by the host. Title and text
 * come from the core options, using the required variants for a required
 * release, with `{version}` in the title replaced by the banner's version.
 * The key of the last notified banner is remembered and reported by
 * [request] together with the dismissed keys.
 */
public final class ReleaseNotifier {

    private final Context context;
    private final JSONObject options;


    private final SharedPreferences preferences;

    public static final String CHANNEL_ID = "vpn_core_release_banner";

    public static final String QUIET_CHANNEL_ID = "vpn_core_release";

    public static final int NOTIFICATION_ID = 31759;

    /**
     * Only the last notified key is kept, because each successful post overwrites it.
     */
    public static final String KEY_TOLD = "told";

    public ReleaseNotifier(Context context, JSONObject options) {
        this.context = context;
        this.options = options;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }


    public static final String PREFERENCES = "vpn_core_release";

    public static final String VERSION_MARK = "{version}";

    public void notify(JSONObject banner) {
        if (options == null) return;
        String key = banner.optString("key");
        // A banner without a key is ignored, because nothing could be remembered for it.
        if (key.length() == 0) return;
        String version = banner.optString("version");
        boolean required = banner.optBoolean("required");

        // A required banner switches both the title and the text to their required variants.
        String title = options.optString(required ? "requiredTitle" : "title");
        int index = StringsKt.indexOf(title, VERSION_MARK, 0, false);
        if (index >= 0) {
            int end = title.length();
            int markLength = VERSION_MARK.length();
            // The builder is sized for one replacement. For example, a 22-character title holding
            // one 9-character mark with a 3-character version gives 22 - 9 + 3 = 16.
            int capacity = end - markLength + version.length();
            if (capacity < 0) {
                throw new OutOfMemoryError();
            }
            StringBuilder sb = new StringBuilder(capacity);
            int start = 0;
            do {
                // Each pass copies the title from start up to index, appends the version, and
                // moves start past the mark. The next index comes from indexOf, starting just after
                // this mark.
                sb.append(title, start, index);
                sb.append(version);
                start = index + markLength;
                if (index >= end) {
                    break;
                }
                index = StringsKt.indexOf(title, VERSION_MARK, index + (markLength > 0 ? markLength : 1), false);
            } while (index > 0);
            // The text after the last mark is appended once the loop ends.
            sb.append(title, start, end);
            title = sb.toString();
        }
        // The check runs after substitution, so a missing title option still ends the call here.
        if (title.length() == 0) return;
        String text = options.optString(required ? "requiredText" : "text");

        jk manager = new jk(context);
        // When notifications are disabled, nothing is posted and the key is not remembered.
        if (!manager.b.areNotificationsEnabled()) return;

        String channel = options.optString("channel");
        createChannel(channel);
        bj builder = new bj(context, CHANNEL_ID);
        builder.F.icon = R.drawable.vpn_core_ic_tunnel;
        builder.e = bj.c(title);
        // Unlike RefusalNotifier, the body and the style are always set, even when the text is
        // empty.
        builder.f = bj.c(text);
        aj style = new aj(0);
        style.f = bj.c(text);
        builder.f(style);
        builder.l = Notification.PRIORITY_HIGH;
        builder.e(Notification.FLAG_AUTO_CANCEL, true);
        builder.h = launchIntent();
        Notification notification = builder.a();
        try {
            manager.b(null, NOTIFICATION_ID, notification);
            // The key is saved only after a post that raised no exception. apply writes it in the
            // background.
            preferences.edit().putString(KEY_TOLD, key).apply();
        } catch (SecurityException unused) {}
    }

    public JSONObject request() throws JSONException {
        if (options == null) return null;
        JSONArray notified = new JSONArray();
        JSONArray dismissed = options.optJSONArray("dismissed");
        if (dismissed != null) {
            int length = dismissed.length();
            for (int i = 0; i < length; i++) {
                // optString turns non-string entries into text, and null entries into empty
                // strings.
                notified.put(dismissed.optString(i));
            }
        }
        // told is null until a notice has been posted, so only dismissed keys appear before that.
        String told = preferences.getString(KEY_TOLD, null);
        if (told != null) notified.put(told);
        // Reparsing the options from text leaves this.options unchanged, and any existing
        // "notified" value in the copy is replaced.
        return new JSONObject(options.toString())
                .put("notified", notified);
    }

    private void createChannel(String named) {
        if (Build.VERSION.SDK_INT < 26) return;
        String name = named.length() == 0
                ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()
                : named;
        v9.c();
        NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Deleting the quiet channel on every setup leaves only the high-importance banner
        // channel.
        manager.deleteNotificationChannel(QUIET_CHANNEL_ID);
        manager.createNotificationChannel(channel);
    }

    private PendingIntent launchIntent() {
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) return null;
        // Request code 0 with FLAG_IMMUTABLE, the same as RefusalNotifier's launch intent.
        return PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

}
