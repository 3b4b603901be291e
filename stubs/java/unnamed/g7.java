/* Stand-in for the Flutter embedding's event channel (minified): one listener at a time. */
package unnamed;

import java.util.function.Consumer;

public final class g7 {
    private final Messenger messenger;
    private final String name;
    private volatile f7 handler;

    public g7(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the stream handler; null takes the channel off the messenger. */
    public void a(f7 handler) {
        this.handler = handler;
        if (handler == null) messenger.eventChannels.remove(name);
        else messenger.eventChannels.put(name, this);
    }

    void listen(Consumer<Object> events) {
        handler.onListen(null, new e7(events));
    }

    void cancel() {
        handler.onCancel(null);
    }
}
