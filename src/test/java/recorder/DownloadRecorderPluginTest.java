/*
 * Tests the plug-in that answers the "im" channel: platform version, compressVideo, saving files
 * to and finding them in the shared Downloads/IM folder, and voice-note recording. Before each
 * test, attach binds the plug-in to the BinaryChannel. call then sends string arguments as a map,
 * the way Dart would, and insists the call was answered without an error code before returning its
 * value. Saves are checked through the ContentResolver at the real SDK level, and through the file
 * system once SDK_INT is forced to 28.
 */
package recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import B7.FlutterPluginBinding;

import F7.BinaryChannel;
import F7.MethodCall;
import F7.MethodResult;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadRecorderPluginTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own engine and plug-in.
     */
    private final BinaryChannel engine = new BinaryChannel();
    private final DownloadRecorderPlugin plugin = new DownloadRecorderPlugin();
    private Context context;
    private FlutterPluginBinding binding;

    @Before
    public void attach() {
        context = RuntimeEnvironment.getApplication();
        binding = new FlutterPluginBinding(context, engine);
        plugin.onAttachedToEngine(binding);
    }

    private static Map<String, Object> arguments(String... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return arguments;
    }

    private Object call(String method, String... keysAndValues) {
        MethodResult result = engine.invokeMethod("im", method, arguments(keysAndValues));
        // A notImplemented answer also passes these checks and returns a null value.
        assertTrue(result.answered);
        assertNull(result.errorCode);
        return result.value;
    }

    private File source(String text) throws Exception {
        // createTempFile gives each source a unique name in the cache folder, so several sources
        // in one test never clash.
        File file = File.createTempFile("source", ".txt", context.getCacheDir());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void platformVersionCompressVideoAndUnknownMethods() {
        assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion"));
        // compressVideo is expected to answer with the path it was given, and with null for an
        // empty path.
        assertEquals("/videos/clip.mp4", call("compressVideo", "path", "/videos/clip.mp4"));
        assertNull(call("compressVideo", "path", ""));
        // The raw result is read here because call would accept a notImplemented answer as a null
        // value.
        assertTrue(engine.invokeMethod("im", "shareFile", null).notImplemented);
    }

    @Test
    public void saveFileToDownloadsCopiesIntoDownloadsIm() throws Exception {
        // The name " a//b:c.txt " is expected to be stored as "a_b_c.txt": the spaces are trimmed,
        // the double slash gives one underscore and the colon gives another. The answer is a
        // content URI string.
        String saved = (String) call("saveFileToDownloads", "sourcePath", source("hello").getPath(), "fileName", " a//b:c.txt ", "mimeType", "text/plain");

        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse(saved);
        try (InputStream input = resolver.openInputStream(uri)) {
            assertEquals("hello", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("a_b_c.txt", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals("Download/IM", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            // IS_PENDING of 0 shows the row was published once the copy finished.
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
        }

        // A missing sourcePath, or a file that does not exist, is answered as a null success, not
        // as an error.
        assertNull(call("saveFileToDownloads", "fileName", "a.txt"));
        assertNull(call("saveFileToDownloads", "sourcePath", "/missing/file.txt", "fileName", "a.txt"));

        // After detaching, invokeMethod would find no handler, so onMethodCall is called directly.
        // The test expects the error code save_failed; sourcePath here is the earlier content URI,
        // not a file path.
        plugin.onDetachedFromEngine(binding);
        MethodResult late = new MethodResult();
        plugin.onMethodCall(new MethodCall("saveFileToDownloads", arguments("sourcePath", saved, "fileName", "late.txt")), late);
        assertEquals("save_failed", late.errorCode);
    }

    @Test
    public void findDownloadedFileMatchesTheRowAndroidStores() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "report_1.pdf");
        // This seeds the row as Android stores it, with a trailing slash on "Download/IM/".
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/IM/");
        Uri seeded = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

        // "report/1.pdf" finds the row named "report_1.pdf", so the lookup applies the same
        // slash-to-underscore rule as saving.
        assertEquals(seeded.toString(), call("findDownloadedFile", "fileName", "report/1.pdf"));
        assertNull(call("findDownloadedFile", "fileName", "other.pdf"));
        assertNull(call("findDownloadedFile"));
    }

    @Test
    public void belowApi29FilesGoStraightToTheDownloadsFolder() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // The finally block restores the real SDK_INT even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            String saved = (String) call("saveFileToDownloads", "sourcePath", source("old").getPath(), "fileName", "old.txt");
            // Below API 29 the answer is a plain absolute path under the public Downloads folder,
            // not a content URI.
            File expected = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "IM/old.txt");
            assertEquals(expected.getAbsolutePath(), saved);
            assertEquals("old", new String(Files.readAllBytes(expected.toPath()), StandardCharsets.UTF_8));
            // Saving the same name again answers the same path and leaves the content "old", so an
            // existing file is kept rather than overwritten.
            assertEquals(saved, call("saveFileToDownloads", "sourcePath", source("new").getPath(), "fileName", "old.txt"));
            assertEquals("old", new String(Files.readAllBytes(expected.toPath()), StandardCharsets.UTF_8));
            assertEquals(saved, call("findDownloadedFile", "fileName", "old.txt"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void voiceNotesStartStopStartOverAndCancel() throws Exception {
        String first = (String) call("startVoiceRecord");
        // Recordings are expected at paths that start with cacheDir/voice and end in .m4a.
        assertTrue(first.startsWith(new File(context.getCacheDir(), "voice").getPath()));
        assertTrue(first.endsWith(".m4a"));
        assertEquals(first, call("stopVoiceRecord"));
        // A second stop, with nothing recording, answers null.
        assertNull(call("stopVoiceRecord"));

        String take = (String) call("startVoiceRecord");
        // createNewFile puts a file at the take's path so that its deletion by the next start can
        // be seen.
        assertTrue(new File(take).createNewFile());
        String second = (String) call("startVoiceRecord");
        assertFalse(new File(take).exists());
        assertEquals(second, call("stopVoiceRecord"));

        String cancelled = (String) call("startVoiceRecord");
        assertTrue(new File(cancelled).createNewFile());
        // Cancel answers null, deletes the take's file and clears plugin.recorder.
        assertNull(call("cancelVoiceRecord"));
        assertFalse(new File(cancelled).exists());
        assertNull(plugin.recorder);
    }
}
