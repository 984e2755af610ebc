/*
 * Runs the plug-ins once from end to end under Robolectric and prints each answer rather than
 * asserting it. It sets up hot update for the Application and attaches three plug-ins to one
 * BinaryChannel. It then calls their channels by name as Dart would, so each call reaches the
 * handler its plug-in registered. The attach calls must come first, since a channel without a
 * handler answers null. Last, it registers a 640x360 frame and runs ThumbnailTask on the main
 * scope, pumping the looper until the task answers.
 */
package example;

import B7.FlutterPluginBinding;

import F7.BinaryChannel;
import F7.MethodResult;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import app.hotupdate.HotUpdateBootstrap;
import app.hotupdate.HotUpdatePlugin;
import app.thumbnail.CompressionContext;
import app.thumbnail.ThumbnailTaskKt;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import recorder.DownloadRecorderPlugin;
import sqlite3.Sqlite3FlutterLibsPlugin;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the Application, the Flutter engine and Dart, with Robolectric as the device.
 * Run it with {@code mvn -B test -Dtest=HostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void start() throws Exception {
        // The Application's part.
        Application application = RuntimeEnvironment.getApplication();
        // HotUpdateBootstrap is set up before HotUpdatePlugin attaches. The config names a base
        // build and the two revisions, and gives an empty publicKeys object.
        HotUpdateBootstrap.initialize(application, new JSONObject()
                .put("baseBuild", "1.0.0+1")
                .put("engineRevision", "engine")
                .put("frameworkRevision", "framework")
                .put("publicKeys", new JSONObject()));

        // The engine's part.
        BinaryChannel engine = new BinaryChannel();
        // All three plug-ins share this binding, so their channels register on the same
        // BinaryChannel that the calls below go through.
        FlutterPluginBinding binding = new FlutterPluginBinding(application, engine);
        new Sqlite3FlutterLibsPlugin().onAttachedToEngine(binding);
        new DownloadRecorderPlugin().onAttachedToEngine(binding);
        new HotUpdatePlugin().onAttachedToEngine(binding);

        // Dart's part.
        print("sqlite3_flutter_libs", "open", engine.invokeMethod("sqlite3_flutter_libs", "open", null));
        print("im", "getPlatformVersion", engine.invokeMethod("im", "getPlatformVersion", null));
        File note = new File(application.getCacheDir(), "note.txt");
        // This note is the source file that saveFileToDownloads copies.
        Files.writeString(note.toPath(), "hello");
        print("im", "saveFileToDownloads", engine.invokeMethod("im", "saveFileToDownloads",
                Map.of("sourcePath", note.getPath(), "fileName", "note.txt", "mimeType", "text/plain")));
        print("im", "startVoiceRecord", engine.invokeMethod("im", "startVoiceRecord", null));
        print("im", "stopVoiceRecord", engine.invokeMethod("im", "stopVoiceRecord", null));
        // Robolectric's device reports a 64-bit process with only 32-bit ABIs, which status refuses.
        print("flutter_hot_update", "status", engine.invokeMethod("flutter_hot_update", "status", null));

        // The device's decoder describes one video of 640x360.
        File video = new File(application.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[1024]);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // The frame time is in microseconds, matching the request's timeMs of 1000.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1_000_000L, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        MethodResult thumbnails = new MethodResult();
        // From Java, the suspend ThumbnailTask takes the coroutine's continuation as its last
        // argument. launch with the empty context and the default start is what Kotlin's launch
        // does when given no extra arguments.
        BuildersKt.launch(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> ThumbnailTaskKt.ThumbnailTask(thumbnails, new CompressionContext(application),
                        video.getPath(), List.of(Map.of("timeMs", 1000, "maxWidth", 320)), continuation));
        // This allows at most 500 rounds, about 5 s. If the task never answers, the print shows
        // the untouched result as "success null".
        for (int i = 0; i < 500 && !thumbnails.answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        print("thumbnails", "ThumbnailTask", thumbnails);
    }

    /**
     * A channel with no handler gives a null answer, which string concatenation prints as null.
     */
    private static void print(String channel, String method, MethodResult answer) {
        System.out.println(channel + " " + method + " -> " + answer);
    }
}
