package F7;

/** Stand-in for the Flutter engine's event-channel stream handler. */
public interface StreamHandler {
    void onListen(Object arguments, h_2 events);

    void onCancel(Object arguments);
}
