/*
 * Generates thumbnails for one video from a list of request maps and answers the plugin result
 * once, with a list of result maps or an error. Video info is extracted on the IO dispatcher
 * first, and the requests are then processed one by one on that dispatcher.
 */
package app.thumbnail

import E7.PluginResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ThumbnailTask(
            result: PluginResult,
            context: CompressionContext,
            videoPath: String,
            requests: List<Map<String, Any>>,
        ) {
            try {
                val videoInfo = withContext(Dispatchers.IO) { ExtractVideoInfo(context, videoPath) } ?: run {
                    result.error("ERROR", "Could not get video info", null)
                    // This return leaves the whole function from inside run, so no thumbnails are
                    // attempted.
                    return
                }
                val thumbnails = withContext(Dispatchers.IO) {
                    val output = mutableListOf<Any?>()
                    for (map in requests) {
                        // Missing or wrongly typed fields fall back: time 0, JPEG unless the
                        // string matches an ImageFormat value, quality 80; size limits and output
                        // path stay null.
                        val timeMs = (map["timeMs"] as? Number)?.toInt() ?: 0
                        val maxWidth = (map["maxWidth"] as? Number)?.toInt()
                        val maxHeight = (map["maxHeight"] as? Number)?.toInt()
                        val formatStr = map["format"] as? String
                        val format = ImageFormat.values().find { it.value == formatStr } ?: ImageFormat.JPEG
                        val quality = (map["quality"] as? Number)?.toInt() ?: 80
                        val outputPath = map["outputPath"] as? String
                        val request = CompressionRequest(timeMs, maxWidth, maxHeight, format, quality, outputPath)
                        val singleResult = context.compressionEngine.generateThumbnail(videoInfo, request)
                        // Null results are dropped, so the list can be shorter than the requests
                        // and indices need not match.
                        singleResult?.let { output.add(it.toMap()) }
                    }
                    output
                }
                result.success(thumbnails)
            } catch (e: OutOfMemoryError) {
                // Out-of-memory gets its own error code; any other exception reports its message.
                result.error("OUT_OF_MEMORY", "Out of memory during thumbnail generation. Try smaller dimensions or fewer thumbnails.", null)
            } catch (e: Exception) {
                result.error("ERROR", "Failed to get video thumbnails: ${e.message}", null)
            }
        }
