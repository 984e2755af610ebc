/*
 * Takes one video frame with MediaMetadataRetriever, shrinks it to fit the requested bounds
 * without enlarging or distorting it, and writes it in the requested format and quality. The
 * output goes to outputPath, or to a new temp file in the cache directory when none is given.
 * CompressionContext only holds a ThumbnailEngine built on the same Context.
 */
package app.thumbnail

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

class CompressionContext(val context: Context) {
    val compressionEngine = ThumbnailEngine(context)
}

class ThumbnailEngine(val context: Context) {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memoryInfo = ActivityManager.MemoryInfo()
    val isRunning = AtomicBoolean(false)
    val isCancelled = AtomicBoolean(false)

    fun getFileSize(file: File): Long = file.length()

    /** The frame at timeMs, scaled down to fit maxWidth and maxHeight; null when there is no frame. */
    fun generateThumbnail(videoInfo: VideoInfo, request: CompressionRequest): ThumbnailResult? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoInfo.path)
            // Milliseconds become microseconds, and the sync frame closest to that time is taken,
            // so the frame can lie before or after the requested time.
            val frame = retriever.getFrameAtTime(request.timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
            // Scale is capped at 1, so frames are never enlarged: 1920x1080 with maxWidth 480 and
            // no maxHeight gives min(1, 0.25, 1) = 0.25 and a 480x270 thumbnail.
            val scale = minOf(
                1f,
                (request.maxWidth ?: frame.width).toFloat() / frame.width,
                (request.maxHeight ?: frame.height).toFloat() / frame.height,
            )
            // Each side keeps at least one pixel however small the scale.
            val bitmap = Bitmap.createScaledBitmap(
                frame,
                maxOf(1, (frame.width * scale).roundToInt()),
                maxOf(1, (frame.height * scale).roundToInt()),
                true,
            )
            val file = request.outputPath?.let { File(it) }
                ?: File.createTempFile("thumbnail_", ".${request.format.value}", context.cacheDir)
            FileOutputStream(file).use { bitmap.compress(request.format.compressFormat, request.quality, it) }
            return ThumbnailResult(file.absolutePath, bitmap.width, bitmap.height)
        } finally {
            // Runs on every path, including the early null return and thrown exceptions.
            retriever.release()
        }
    }
}
