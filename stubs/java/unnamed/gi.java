/*
 * Stand-in for the Flutter embedding's method channel (minified). A call reaches the handler on
 * the caller's thread, or on the task queue given at construction.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class gi {
    private final Messenger messenger;
    private final String name;
    private final Executor taskQueue;
    private volatile ei handler;

    public gi(Messenger messenger, String name) {
        this(messenger, name, tp.c, null);
    }

    public gi(Messenger messenger, String name, tp codec, Executor taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.taskQueue = taskQueue;
    }

    /** Sets the handler; null takes the channel off the messenger. */
    public void b(ei handler) {
        this.handler = handler;
        if (handler == null) messenger.methodChannels.remove(name);
        else messenger.methodChannels.put(name, this);
    }

    void deliver(di call, fi result) {
        ei target = handler;
        if (target == null) result.a();
        else if (taskQueue == null) target.onMethodCall(call, result);
        else taskQueue.execute(() -> target.onMethodCall(call, result));
    }
}
