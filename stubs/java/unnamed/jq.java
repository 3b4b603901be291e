/* Stand-in for kotlin's StringsKt (minified): blank check and indexOf, handed on to kotlin-stdlib. */
package unnamed;

import kotlin.text.StringsKt;

public final class jq {
    private jq() {
    }

    public static boolean E(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static int D(CharSequence text, String other, int startIndex, boolean ignoreCase) {
        return StringsKt.indexOf(text, other, startIndex, ignoreCase);
    }
}
