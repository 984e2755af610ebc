/*
 * A channel handler that switches on kind. Every kind, including 1, answers notImplemented, so
 * calls from Dart on such a channel get a not-implemented reply instead of going unanswered.
 */
package handlers;

import F7.MethodCall;
import F7.MethodCallHandler;
import F7.MethodResult;

/** Answers method calls on a plug-in's channel; {@code kind} selects which plug-in's calls. */
public final class Sqlite3CallHandler implements MethodCallHandler {
    public final int kind;

    public Sqlite3CallHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        switch (this.kind) {
            // "sqlite3_flutter_libs" only bundles the native library; it names no method.
            case 1:
            default:
                result.notImplemented();
        }
    }
}
