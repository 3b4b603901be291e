/*
 * Stand-in for an androidx.core helper (minified) called before a notification channel is built;
 * on API 26 and later there is nothing left for it to do.
 */
package unnamed;

public final class v9 {
    private v9() {
    }

    public static void c() {
    }
}
