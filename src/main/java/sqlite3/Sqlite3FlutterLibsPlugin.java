/*
 * Registers a Sqlite3CallHandler on the "sqlite3_flutter_libs" channel when the plugin is attached
 * to a Flutter engine, and removes it on detach.
 */
package sqlite3;

import B7.FlutterPlugin;
import B7.FlutterPluginBinding;

import F7.MethodChannel;

import handlers.Sqlite3CallHandler;

public class Sqlite3FlutterLibsPlugin implements FlutterPlugin {
    public MethodChannel channel;

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "sqlite3_flutter_libs");
        channel.setMethodCallHandler(new Sqlite3CallHandler(1));
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        // The null check makes a repeated detach do nothing.
        if (this.channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }

    }
}
