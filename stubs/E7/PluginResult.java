package E7;

/** Stand-in for the Flutter embedding's method-call result. */
public interface PluginResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
