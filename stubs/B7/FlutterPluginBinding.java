package B7;

import F7.BinaryChannel;

import android.content.Context;

/** Stand-in for the Flutter embedding's plug-in binding: the application context and the messenger. */
public class FlutterPluginBinding {
    private final Context applicationContext;
    private final BinaryChannel binaryMessenger;

    public FlutterPluginBinding(Context applicationContext, BinaryChannel binaryMessenger) {
        this.applicationContext = applicationContext;
        this.binaryMessenger = binaryMessenger;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public BinaryChannel getBinaryMessenger() {
        return binaryMessenger;
    }
}
