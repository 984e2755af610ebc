package B7;

/** Stand-in for the Flutter embedding's plug-in interface: the engine attaches and detaches it. */
public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);
}
