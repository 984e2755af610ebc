/*
 * Keeps the listener's sink between onListen and onCancel. report may be called from any thread
 * and posts each event as a DispatchTask to the main looper, where it reaches Dart only while
 * listening with a sink set.
 */
package app.hotupdate

import F7.StreamHandler
import F7.h_2
import android.os.Handler
import android.os.Looper
import app.dispatch.DispatchTask

/** The "flutter_hot_update/events" stream: stagePatch's progress goes to Dart on the main thread. */
class HotUpdateStreamHandler : StreamHandler, ProgressSink {
    @JvmField
    @Volatile
    var listening = false

    @JvmField
    @Volatile
    var sink: h_2? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onListen(arguments: Any?, events: h_2) {
        sink = events
        listening = true
    }

    override fun onCancel(arguments: Any?) {
        listening = false
        sink = null
    }

    override fun report(event: Map<String, Any?>) {
        mainHandler.post(DispatchTask(21, this, event))
    }
}
