/*
 * Connects a Flutter method channel named "im" to two Android jobs: copying a local file into a
 * shared Downloads/IM folder or finding one already there, and recording microphone audio to an
 * M4A file in the app cache. onMethodCall checks the arguments, calls the matching method and
 * turns exceptions into error codes. On Android Q and later, files go through MediaStore queries
 * and inserts; on older versions they go through plain File paths. The recorder and its output
 * file are shared fields. startRecording stops and deletes any earlier take, and stopRecording
 * clears both fields before stopping.
 */
package recorder;

import B7.FlutterPlugin;
import B7.FlutterPluginBinding;

import F7.MethodCall;
import F7.MethodCallHandler;
import F7.MethodChannel;
import F7.MethodResult;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.text.StringsKt;

public final class DownloadRecorderPlugin implements FlutterPlugin, MethodCallHandler {
    public Context context;
    public MethodChannel channel;
    public MediaRecorder recorder;
    public File outputFile;
    /**
     * Sanitizes the name first so the lookup matches the names saveToDownloads stores. Returns a
     * content URI string on Q and later, an absolute path on older versions, or null when nothing
     * matches.
     */
    public final String findDownloadedFile(String fileName) throws IOException {
        String safeName = sanitizeFileName(fileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Uri item = findMediaUri(uri, safeName);
            if (item != null) {
                return item.toString();
            }
        } else {
            // Before Q, files live in an "IM" subfolder of the public Downloads directory, the
            // same folder saveToDownloads writes to.
            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "IM");
            File target = new File(root, safeName);
            if (target.exists()) {
                return target.getAbsolutePath();
            }
        }
        return null;
    }
    /**
     * Matches on display name and relative path together, so a file with the same name elsewhere
     * in Downloads is not found. Returns null when the plugin has no context or the cursor is null
     * or empty, and uses only the first matching row.
     */
    public final Uri findMediaUri(Uri collection, String safeName) throws IOException {
        Context ctx = context;
        if (ctx == null) {
            return null;
        }
        String[] projection = new String[]{MediaStore.MediaColumns._ID};
        String selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
        String[] args = new String[]{
                safeName,
                Environment.DIRECTORY_DOWNLOADS + "/IM/"
        };
        try (Cursor cursor = ctx.getContentResolver().query(collection, projection, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                long id = cursor.getLong(idIndex);
                // The item URI is the collection URI with the row id appended, e.g. id 42 gives
                // the collection URI followed by "/42".
                return Uri.withAppendedPath(collection, String.valueOf(id));
            }
        }
        return null;
    }
    /**
     * Throws IllegalStateException when detached, and returns null when the source is missing or
     * not a regular file. A null MIME type falls back to application/octet-stream. If a file with
     * the same sanitized name already exists in Downloads/IM, its URI or path is returned without
     * copying, so existing content is never overwritten.
     */
    public final String saveToDownloads(String sourcePath, String fileName, String mimeType) throws IOException {
        Context ctx = context;
        if (ctx == null) {
            throw new IllegalStateException("No context");
        }
        File source = new File(sourcePath);
        if (!source.exists() || !source.isFile()) {
            return null;
        }
        String safeName = sanitizeFileName(fileName);
        String resolvedMime = mimeType != null ? mimeType : "application/octet-stream";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = ctx.getContentResolver();
            Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Uri existing = findMediaUri(collection, safeName);
            if (existing != null) {
                return existing.toString();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, resolvedMime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/IM");
            // Keep the entry pending until the copy has been written and closed.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(collection, values);
            // A failed insert gives a null result instead of an error.
            if (uri == null) {
                return null;
            }
            try {
                try (OutputStream output = resolver.openOutputStream(uri)) {
                    if (output == null) {
                        return null;
                    }
                    try (FileInputStream input = new FileInputStream(source)) {
                        ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    }
                }
                // Clearing the pending flag only after the output stream has closed makes the
                // entry visible with its full content.
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
                return uri.toString();
            } catch (Exception e) {
                // Any failure while copying or finishing removes the inserted row, so no
                // half-written entry stays behind. The exception is then rethrown so onMethodCall
                // reports save_failed.
                resolver.delete(uri, null, null);
                throw e;
            }
        }
        // Pre-Q path: creates the IM folder when needed, then copies the source into it unless a
        // file with that name is already there.
        File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "IM");
        if (!root.exists()) {
            root.mkdirs();
        }
        File target = new File(root, safeName);
        if (target.exists()) {
            return target.getAbsolutePath();
        }
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
        }
        return target.getAbsolutePath();
    }
    /**
     * Trims the name and replaces each run of the characters \ / : * ? " < > | with one
     * underscore. For example, " a/b:c.txt " becomes "a_b_c.txt" and "a//b" becomes "a_b". A name
     * made only of those characters, such as "///", becomes "_", not empty. Only a blank name
     * becomes "download_" plus the current milliseconds.
     */
    public static String sanitizeFileName(String fileName) {
        String value = StringsKt.trim(fileName).toString();
        Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|]+");
        value = pattern.matcher(value).replaceAll("_");
        if (value.length() == 0) {
            return "download_" + System.currentTimeMillis();
        }
        return value;
    }
    /**
     * Calls stopRecording first so only one recorder runs at a time. The earlier file is deleted
     * here only when that stop returned a path, because a failed stop has already deleted it.
     */
    public final String startRecording() throws IOException {
        File previousFile = outputFile;
        String path = stopRecording();
        if (path != null && previousFile != null) {
            try {
                previousFile.delete();
            } catch (Exception ignored) {
            }
        }
        Context ctx = context;
        if (ctx == null) {
            throw new IllegalStateException("No context");
        }
        File dir = new File(ctx.getCacheDir(), "voice");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The millisecond timestamp keeps each take's file name distinct within the cache/voice
        // folder.
        File file = new File(dir, "voice_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then output format, then encoder and
            // settings, then output file, then prepare before start. It records AAC in MPEG-4 at
            // 128000 bit/s and 44100 Hz.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Releases the native recorder on any setup failure before rethrowing; onMethodCall
            // reports this as start_failed.
            mediaRecorder.release();
            throw e;
        }
        // Fields are set only after start succeeds, so a throwing setup, prepare or start leaves
        // them null, and that recorder is released.
        recorder = mediaRecorder;
        outputFile = file;
        return file.getAbsolutePath();
    }
    /**
     * Clears both fields before touching the recorder, so the plugin is idle afterwards whether or
     * not stop succeeds. Returns the finished file's path, or null when nothing was recording.
     */
    public final String stopRecording() {
        File finishedFile = outputFile;
        MediaRecorder mediaRecorder = recorder;
        recorder = null;
        outputFile = null;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                // When stop throws, the output file is deleted and null is returned, so callers
                // never get the path of a broken take.
                if (finishedFile != null) {
                    try {
                        finishedFile.delete();
                    } catch (Exception ignored) {
                    }
                }
                mediaRecorder.release();
                return null;
            }
            mediaRecorder.release();
        }
        return finishedFile != null ? finishedFile.getAbsolutePath() : null;
    }

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        // Keeps the application context for MediaStore access and the cache directory, and
        // registers this object as the handler for "im".
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "im");
        channel.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Detaching stops any recording in progress and deletes its file, then drops the context
        // and unregisters the handler.
        File file = outputFile;
        String path = stopRecording();
        if (path != null && file != null) {
            try {
                file.delete();
            } catch (Exception ignored) {
            }
        }
        context = null;
        channel.setMethodCallHandler(null);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        String method = call.method;

        // A call without a method name is treated like an unknown method.
        if (method == null) {
            result.notImplemented();
            return;
        }

        switch (method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            // Returns the given path unchanged, or null when it is missing or empty.
            case "compressVideo":
                String path = call.argument("path");
                if (path == null || path.length() == 0) {
                    result.success(null);
                } else {
                    result.success(path);
                }
                break;
            case "saveFileToDownloads":
                try {
                    String sourcePath = call.argument("sourcePath");
                    String fileName = call.argument("fileName");
                    String mimeType = call.argument("mimeType");
                    // Missing or empty source path or file name is answered with a null success,
                    // not an error. The break leaves the switch from inside the try.
                    if (sourcePath == null || sourcePath.length() == 0 || fileName == null || fileName.length() == 0) {
                        result.success(null);
                        break;
                    }
                    result.success(saveToDownloads(sourcePath, fileName, mimeType));
                } catch (Exception e) {
                    result.error("save_failed", e.getMessage(), null);
                }
                break;
            case "findDownloadedFile":
                try {
                    String name = call.argument("fileName");
                    // An empty or missing name gives a null success without a lookup.
                    if (name == null || name.length() == 0) {
                        result.success(null);
                        break;
                    }
                    result.success(findDownloadedFile(name));
                } catch (Exception e) {
                    result.error("find_failed", e.getMessage(), null);
                }
                break;
            case "startVoiceRecord":
                try {
                    result.success(startRecording());
                } catch (Exception e) {
                    result.error("start_failed", e.getMessage(), null);
                }
                break;
            case "stopVoiceRecord":
                try {
                    result.success(stopRecording());
                } catch (Exception e) {
                    result.error("stop_failed", e.getMessage(), null);
                }
                break;
            // Stops the recording and deletes its file, always answering null. Deletion here
            // happens only when stop returned a path, since a failed stop has already removed the
            // file.
            case "cancelVoiceRecord":
                try {
                    File file = outputFile;
                    String stoppedPath = stopRecording();
                    if (stoppedPath != null && file != null) {
                        try {
                            file.delete();
                        } catch (Exception ignored) {
                        }
                    }
                    result.success(null);
                } catch (Exception e) {
                    result.error("cancel_failed", e.getMessage(), null);
                }
                break;
            default:
                result.notImplemented();
        }
    }
}
