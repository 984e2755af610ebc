/*
 * Being a fun interface, a lambda taking the event map can serve as one.
 */
package app.hotupdate

/** Receives stagePatch's progress events. */
fun interface ProgressSink {
    fun report(event: Map<String, Any?>)
}
