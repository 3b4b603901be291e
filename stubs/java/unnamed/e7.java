/* Stand-in for the Flutter embedding's event sink (minified): each value goes to the listener. */
package unnamed;

import java.util.function.Consumer;

public final class e7 implements d7 {
    private final Consumer<Object> listener;

    e7(Consumer<Object> listener) {
        this.listener = listener;
    }

    public void a(Object value) {
        listener.accept(value);
    }
}
