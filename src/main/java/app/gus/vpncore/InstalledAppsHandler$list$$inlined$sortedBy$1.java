/*
 * Orders maps by their "label" string, lowercased under Locale.ROOT. A missing label throws
 * NullPointerException, and a value that is not a map or not a string throws ClassCastException.
 */
package app.gus.vpncore;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public final class InstalledAppsHandler$list$$inlined$sortedBy$1<T> implements Comparator {
    public InstalledAppsHandler$list$$inlined$sortedBy$1() {
    }

    @Override
    public final int compare(Object first, Object second) {
        String left = ((String) ((Map) first).get("label")).toLowerCase(Locale.ROOT);
        String right = ((String) ((Map) second).get("label")).toLowerCase(Locale.ROOT);
        return left.compareTo(right);
    }
}
