package F7;

/** Stand-in for the Flutter engine's event channel: a named stream handler on the messenger. */
public class EventChannel {
    private final BinaryChannel messenger;
    private final String name;

    public EventChannel(BinaryChannel messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setHandler(name, handler);
    }
}
