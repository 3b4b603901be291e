/*
 * Stand-in for androidx.core's NotificationCompat.Builder (minified): its fields are read into a
 * real android.app.Notification by a().
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class bj {
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    private aj style;
    /** Holds the small icon and the flags. */
    public final Notification F = new Notification();
    /** Title. */
    public CharSequence e;
    /** Text. */
    public CharSequence f;
    /** Content intent. */
    public PendingIntent h;
    /** Priority. */
    public int l;

    public bj(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Cuts over-long text, as the compat builder does. */
    public static CharSequence c(CharSequence text) {
        if (text != null && text.length() > MAX_TEXT_LENGTH) return text.subSequence(0, MAX_TEXT_LENGTH);
        return text;
    }

    /** Sets or clears one Notification flag. */
    public void e(int flag, boolean on) {
        F.flags = on ? F.flags | flag : F.flags & ~flag;
    }

    public void f(aj style) {
        this.style = style;
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(F.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(h)
                .setPriority(l);
        if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.f));
        Notification notification = builder.build();
        notification.flags |= F.flags;
        return notification;
    }
}
