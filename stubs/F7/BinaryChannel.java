package F7;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for the Flutter engine's messenger: it keeps the handler each channel registers and
 * plays the Dart side's calls, messages and event listeners.
 */
public class BinaryChannel {
    private final Map<String, Object> handlers = new HashMap<>();
    /** The Dart side's listener for messages sent to it, by channel name. */
    public BiConsumer<String, Object> dartListener;

    public void setHandler(String name, Object handler) {
        if (handler == null) {
            handlers.remove(name);
        } else {
            handlers.put(name, handler);
        }
    }

    /** A call from the Dart side; null when no handler is registered on the channel. */
    public MethodResult invokeMethod(String name, String method, Object arguments) {
        MethodCallHandler handler = (MethodCallHandler) handlers.get(name);
        // An unregistered channel gives null here, where Dart's MethodChannel throws
        // MissingPluginException; the handler also runs synchronously, with no codec in between.
        if (handler == null) {
            return null;
        }
        MethodResult result = new MethodResult();
        handler.onMethodCall(new MethodCall(method, arguments), result);
        return result;
    }

    /** The Dart side listens on an event channel; false when no stream handler is registered. */
    public boolean listen(String name, h_2 events) {
        StreamHandler handler = (StreamHandler) handlers.get(name);
        if (handler != null) {
            handler.onListen(null, events);
        }
        return handler != null;
    }

    /** A message from the platform side to the Dart side. */
    public void send(String name, Object message) {
        if (dartListener != null) {
            dartListener.accept(name, message);
        }
    }
}
