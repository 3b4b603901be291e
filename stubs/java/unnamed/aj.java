/* Stand-in for androidx.core's NotificationCompat.BigTextStyle (minified): the expanded text. */
package unnamed;

public final class aj {
    public CharSequence f;

    public aj(int unused) {
    }
}
