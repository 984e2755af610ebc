/*
 * Reports an estimated progress value for a running job to the listener on the main thread,
 * roughly every 100 ms after a one-second start delay, until the engine stops running or is
 * cancelled. Each estimate is the larger of an elapsed-time ratio and a weighted output-size
 * ratio, clamped to 0..0.98.
 */
package app.thumbnail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File

suspend fun MemoryPressureLoop(videoInfo: VideoInfo, engine: ThumbnailEngine, outputFile: File, callback: PressureListener) {
            val memInfo = engine.memoryInfo
            val startTime = System.currentTimeMillis()
            val durationMs = videoInfo.durationMs
            val sourceSize = videoInfo.sizeBytes
            var lastMemoryCheck = 0L
            delay(1000)
            while (engine.isRunning.get() && !engine.isCancelled.get()) {
                try {
                    val currentTime = System.currentTimeMillis()
                    val timeSinceStart = currentTime - startTime
                    // Memory is checked at most every 5 seconds; while it is low, progress updates pause.
                    if (currentTime - lastMemoryCheck > 5000) {
                        engine.activityManager.getMemoryInfo(memInfo)
                        if (memInfo.lowMemory) {
                            delay(300)
                            // lastMemoryCheck is not updated on this path, so while memory stays
                            // low the check repeats every 300 ms.
                            continue
                        }
                        lastMemoryCheck = currentTime
                    }
                    val timeProgress = if (durationMs > 0) {
                        // Twice the duration counts as full; e.g. a 10,000 ms video after 5,000 ms
                        // gives 0.25, capped at 0.95 from 19,000 ms.
                        minOf(timeSinceStart.toFloat() / (durationMs * 2), 0.95f)
                    } else {
                        0.0f
                    }
                    val sizeProgress = if (outputFile.exists() && sourceSize > 0) {
                        val fileSize = engine.getFileSize(outputFile)
                        val expectedSize = sourceSize * 0.5f
                        // Output is expected at half the source; e.g. a 100 MB source with 20 MB
                        // written gives 0.4, weighted to 0.28 below.
                        if (expectedSize > 0.0f) minOf(fileSize / expectedSize, 0.95f) else 0.0f
                    } else {
                        0.0f
                    }
                    var progress = maxOf(timeProgress, 0.7f * sizeProgress)
                    if (progress > 0.98f) { progress = 0.98f }
                    if (progress < 0.0f) { progress = 0.0f }
                    withContext(Dispatchers.Main) { callback.onProgress(progress) }
                    delay(100)
                } catch (e: OutOfMemoryError) {
                    // On OutOfMemoryError a collection is requested and the loop waits a second;
                    // other exceptions retry after 100 ms.
                    System.gc()
                    delay(1000)
                } catch (e: Exception) {
                    delay(100)
                }
            }
        }
