package app.hotupdate

/** A hot-update failure; the plug-in reports [code] to Dart. */
class HotUpdateException(val code: String, message: String) : Exception(message)
