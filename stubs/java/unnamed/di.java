/* Stand-in for the Flutter embedding's method call (minified): the method name and its arguments. */
package unnamed;

import java.util.Map;

public final class di {
    public final String a;
    public final Object b;

    public di(String method, Object arguments) {
        a = method;
        b = arguments;
    }

    /** One argument of a map of arguments; null when absent. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return b == null ? null : (T) ((Map<?, ?>) b).get(key);
    }
}
