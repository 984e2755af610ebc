/*
 * Probes a video file for its duration and byte size. A missing or unparsable duration becomes 0
 * rather than failing, while any exception from the retriever gives null. The retriever is
 * released in every case.
 */
package app.thumbnail

import android.media.MediaMetadataRetriever
import java.io.File

class VideoInfo(val path: String, val durationMs: Long, val sizeBytes: Long)

/** Reads the video's duration and size; null when the video can't be read. */
fun ExtractVideoInfo(context: CompressionContext, videoPath: String): VideoInfo? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(videoPath)
        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        VideoInfo(videoPath, durationMs, File(videoPath).length())
    } catch (_: Exception) {
        null
    } finally {
        retriever.release()
    }
}
