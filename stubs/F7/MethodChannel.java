package F7;

/** Stand-in for the Flutter engine's method channel: a named handler on the messenger. */
public class MethodChannel {
    private final BinaryChannel messenger;
    private final String name;

    public MethodChannel(BinaryChannel messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }
}
