/*
 * Exposes HotUpdater to Dart. Calls on "flutter_hot_update" map to status, reportHealthy,
 * stagePatch and cancel. stagePatch's progress goes to the shared HotUpdateStreamHandler on
 * "flutter_hot_update/events". Every reply except cancel's passes through answer, which turns a
 * HotUpdateException into a channel error carrying its code, such as busy or cancelled.
 */
package app.hotupdate

import B7.FlutterPlugin
import B7.FlutterPluginBinding
import F7.EventChannel
import F7.MethodCall
import F7.MethodCallHandler
import F7.MethodChannel
import F7.MethodResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The "flutter_hot_update" channel and its progress events. */
class HotUpdatePlugin : FlutterPlugin, MethodCallHandler {
    var channel: MethodChannel? = null
    var eventChannel: EventChannel? = null
    val events = HotUpdateStreamHandler()
    val scope = MainScope()

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        // events is the same handler that stagePatch later reports to, so progress reaches whoever
        // listens on the events channel.
        channel = MethodChannel(binding.binaryMessenger, "flutter_hot_update").apply { setMethodCallHandler(this@HotUpdatePlugin) }
        eventChannel = EventChannel(binding.binaryMessenger, "flutter_hot_update/events").apply { setStreamHandler(events) }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        channel = null
        eventChannel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (call.method) {
            "status" -> answer(result) { HotUpdater.status() }
            "reportHealthy" -> answer(result) {
                // Absent keys are passed as empty strings, never null.
                HotUpdater.reportHealthy(call.argument<String>("patchKey") ?: "", call.argument<String>("assetsKey") ?: "")
            }
            // The download and verification run off the main thread; the answer comes back on it.
            "stagePatch" -> scope.launch {
                // Anything other than a map, including null, is staged with no arguments.
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as? Map<String, Any?> ?: emptyMap()
                answer(result) { withContext(Dispatchers.IO) { HotUpdater.stagePatch(arguments, events) } }
            }
            "cancel" -> {
                // Cancel is answered at once; the running stagePatch later ends with the error
                // code cancelled, as HotUpdatePluginTest expects.
                HotUpdater.cancelRequested.set(true)
                HotUpdater.activeConnection?.disconnect()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Only HotUpdateException becomes an error reply; any other exception escapes the handler.
     */
    private inline fun answer(result: MethodResult, block: () -> Any?) {
        try {
            result.success(block())
        } catch (exception: HotUpdateException) {
            result.error(exception.code, exception.message, null)
        }
    }
}
