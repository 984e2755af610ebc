/*
 * Tests thumbnail extraction and a loop that estimates progress, with Robolectric's
 * ShadowMediaMetadataRetriever supplying every duration, frame and failure for one 100-byte clip
 * in the cache folder. The thumbnails helper launches ThumbnailTask on the main scope and pumps
 * the main looper until the shared MethodResult is answered. The answer is a list of maps holding
 * path, width and height. The memory-pressure test drives MemoryPressureLoop only through idleFor
 * and the engine's isRunning flag, isCancelled flag and memory info, and reads each progress value
 * the loop hands to its callback.
 */
package app.thumbnail

import F7.MethodResult
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Looper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

// Instrumented, the loop's clock is Robolectric's, which idleFor moves on.
@Config(instrumentedPackages = ["app.thumbnail"])
@RunWith(RobolectricTestRunner::class)
class ThumbnailTaskTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())
    /**
     * The 100 zero bytes are never read as video: every duration, frame and failure comes from
     * what a test registers with ShadowMediaMetadataRetriever under this path.
     */
    private val video = File(context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(100)) }

    /** Runs the task on the main thread, as the app does, until it answers. */
    private fun thumbnails(requests: List<Map<String, Any>>): MethodResult {
        val result = MethodResult()
        // MainScope dispatches to the main looper, so the task starts only when the loop below
        // idles it.
        MainScope().launch { ThumbnailTask(result, CompressionContext(context), video.path, requests) }
        // This allows up to 1000 rounds of idling with 10 ms sleeps, roughly 10 s. idle runs only
        // what is already queued, and the sleeps let time pass for anything queued later. An
        // unanswered result is still returned, so the assertions then fail.
        for (i in 0 until 1000) {
            mainLooper.idle()
            if (result.answered) break
            Thread.sleep(10)
        }
        return result
    }

    @Test
    fun thumbnailTaskAnswersOneMapPerFrame() {
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
        // Frame times are in microseconds: 2_000_000 is the 2000 ms that the first request asks
        // for.
        ShadowMediaMetadataRetriever.addFrame(video.path, 2_000_000L, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888))
        // The empty request map is expected to take this frame, at time 0.
        ShadowMediaMetadataRetriever.addFrame(video.path, 0L, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888))
        val output = File(context.cacheDir, "first.png")

        val result = thumbnails(
            listOf(
                mapOf("timeMs" to 2000, "maxWidth" to 400, "maxHeight" to 400, "format" to "png", "outputPath" to output.path),
                mapOf(),
            ),
        )

        @Suppress("UNCHECKED_CAST")
        val maps = result.value as List<Map<String, Any>>
        // Fitting 640x480 into 400x400 scales by min(400/640, 400/480) = 0.625, which gives
        // 400x300 with the aspect kept.
        assertEquals(mapOf("path" to output.path, "width" to 400, "height" to 300), maps[0])
        // With no limits the frame keeps its 320x180 size, and with no outputPath the task is
        // expected to choose a .jpeg path itself.
        assertEquals(listOf(320, 180), listOf(maps[1]["width"], maps[1]["height"]))
        assertTrue((maps[1]["path"] as String).endsWith(".jpeg"))
        assertTrue(maps.all { File(it["path"] as String).length() > 0 })
    }

    @Test
    fun unreadableVideoAnswersAnError() {
        // The exception is thrown when the retriever is given this source, so the task cannot read
        // the duration.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video.path), IllegalArgumentException("not a video"))

        assertEquals("Could not get video info", thumbnails(listOf(mapOf())).errorMessage)
    }

    @Test
    fun memoryPressureLoopReportsEstimatedProgressWhileRunning() {
        val engine = ThumbnailEngine(context)
        val memory = ActivityManager.MemoryInfo()
        // The same MemoryInfo object is changed and set again below; lowMemory starts false.
        shadowOf(engine.activityManager).setMemoryInfo(memory)
        val output = File(context.cacheDir, "out.mp4")
        val reports = mutableListOf<Float>()
        engine.isRunning.set(true)
        val job = MainScope().launch { MemoryPressureLoop(VideoInfo(video.path, 10_000, 100), engine, output, { reports.add(it) }) }

        // Work is taken to last twice the video: 1 s of a 10 s video.
        mainLooper.idleFor(Duration.ofMillis(1000))
        assertEquals(listOf(0.05f), reports)
        // An output of 35 bytes from 100 is 0.7 of the expected half, weighted to 0.49.
        output.writeBytes(ByteArray(35))
        mainLooper.idleFor(Duration.ofMillis(100))
        assertEquals(0.49f, reports.last(), 0.0001f)
        // Long past twice the duration, reports are expected to stop rising at 0.95.
        mainLooper.idleFor(Duration.ofMillis(60_000))
        assertEquals(0.95f, reports.last())
        assertTrue(reports.all { it <= 0.98f })

        memory.lowMemory = true
        shadowOf(engine.activityManager).setMemoryInfo(memory)
        // The 5.1 s lets the loop see the low-memory state; after that, no report may arrive for 3
        // s.
        mainLooper.idleFor(Duration.ofMillis(5100))
        val beforeLow = reports.size
        mainLooper.idleFor(Duration.ofMillis(3000))
        assertEquals(beforeLow, reports.size)
        memory.lowMemory = false
        shadowOf(engine.activityManager).setMemoryInfo(memory)
        // Clearing lowMemory lets reports resume within 400 ms.
        mainLooper.idleFor(Duration.ofMillis(400))
        assertTrue(reports.size > beforeLow)

        // Setting isCancelled ends the loop within 200 ms, even though isRunning is still true.
        engine.isCancelled.set(true)
        mainLooper.idleFor(Duration.ofMillis(200))
        assertTrue(job.isCompleted)
        // Both loops share the engine's flags, so isCancelled is cleared first; the second loop
        // then keeps running until isRunning is false.
        engine.isCancelled.set(false)
        val second = MainScope().launch { MemoryPressureLoop(VideoInfo(video.path, 10_000, 100), engine, output, { reports.add(it) }) }
        mainLooper.idleFor(Duration.ofMillis(1100))
        assertFalse(second.isCompleted)
        engine.isRunning.set(false)
        mainLooper.idleFor(Duration.ofMillis(200))
        assertTrue(second.isCompleted)
    }
}
