/*
 * Value types for thumbnail generation. Each format pairs the file extension it writes with
 * Bitmap's compress format. The result converts to a path, width and height map for a method-call
 * answer.
 */
package app.thumbnail

import android.graphics.Bitmap

enum class ImageFormat(val value: String, val compressFormat: Bitmap.CompressFormat) {
    JPEG("jpeg", Bitmap.CompressFormat.JPEG),
    PNG("png", Bitmap.CompressFormat.PNG),
    @Suppress("DEPRECATION")
    WEBP("webp", Bitmap.CompressFormat.WEBP),
}

class CompressionRequest(
    val timeMs: Int,
    val maxWidth: Int?,
    val maxHeight: Int?,
    val format: ImageFormat,
    val quality: Int,
    val outputPath: String?,
)

class ThumbnailResult(val path: String, val width: Int, val height: Int) {
    fun toMap(): Map<String, Any> = mapOf("path" to path, "width" to width, "height" to height)
}

fun interface PressureListener {
    fun onProgress(progress: Float)
}
