package F7;

import E7.PluginResult;

/** Stand-in for the result object the Flutter engine hands a handler: it keeps what it receives for the Dart side. */
public class MethodResult implements PluginResult {
    public boolean answered;
    public boolean notImplemented;
    public Object value;
    public String errorCode;
    public String errorMessage;

    /**
     * Repeated replies overwrite each other here; Flutter's reply throws IllegalStateException
     * once one was sent.
     */
    @Override
    public void success(Object result) {
        value = result;
        answered = true;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        answered = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        answered = true;
    }

    @Override
    public String toString() {
        if (notImplemented) {
            return "notImplemented";
        }
        return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
    }
}
