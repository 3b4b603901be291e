/*
 * Stand-in for the Flutter embedding's binary messenger (the engine is not here). Channels live in
 * this process: the plugin registers handlers through gi and g7, and the host (the example and the
 * tests) plays Dart's part with send, listen and cancel.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class Messenger {
    final Map<String, gi> methodChannels = new ConcurrentHashMap<>();
    final Map<String, g7> eventChannels = new ConcurrentHashMap<>();

    /** A background task queue: calls on a channel made with it run one at a time, off the main thread. */
    public Executor b(r0 options) {
        return Executors.newSingleThreadExecutor();
    }

    /** Sends a method call as Dart would; the answer arrives in the returned Answer. */
    public Answer send(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        gi target = methodChannels.get(channel);
        if (target == null) answer.a();
        else target.deliver(new di(method, arguments), answer);
        return answer;
    }

    /** Starts listening to an event channel; each value reaches the consumer. */
    public void listen(String channel, Consumer<Object> events) {
        eventChannels.get(channel).listen(events);
    }

    public void cancel(String channel) {
        eventChannels.get(channel).cancel();
    }

    /** Records how a call was answered: success, error or not implemented. */
    public static final class Answer implements fi {
        public volatile boolean done;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile boolean notImplemented;

        @Override
        public void c(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void b(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override
        public void a() {
            notImplemented = true;
            done = true;
        }
    }
}
