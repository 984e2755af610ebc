/*
 * Runs DispatchTask directly, one kind number at a time, against hand-built targets and checks
 * what each kind does with its target and argument. The kinds forward results and errors to method
 * results, events to stream sinks, camera messages to the binary channel, and player callbacks to
 * their listeners, and a few run helper callbacks. Tasks run on the test thread, so every effect
 * is visible when run returns. The camera preview case is the exception: its posted runnable is
 * captured by a replaced Handler.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import E7.h_2;

import F7.BinaryChannel;
import F7.MethodResult;

import R5.GroupList;
import R5.K0_2;
import R5.U_2;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;

import androidx.lifecycle.W_2;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.CodecParameters;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.analytics.MediaMetricsListener;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import api.ErrorInfo;
import api.EventChannelApi;
import api.PlayerApi;

import app.hotupdate.HotUpdateStreamHandler;
import app.thumbnail.ThumbnailResult;

import common.PreviewRunnable;
import common.ScheduleHolder;
import common.ScheduleOwner;

import events.EventStreamHandler;

import futures.ThreadFuture;

import io.flutter.plugins.camera.E_2;
import io.flutter.plugins.camera.N_2;
import io.flutter.plugins.camera.c_2;
import io.flutter.plugins.camera.i_2;
import io.flutter.plugins.camera.w_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import locks.ActionLock;
import locks.SyncLock;

import orientation.OrientationSource;

import player.MediaItemHolder;
import player.MediaItemWrapper;
import player.MediaPeriodRequest;
import player.PlayerCallbacks;
import player.PlayerController;
import player.PlayerState;
import player.PlayerStateHolder;
import player.PlaylistSnapshot;
import player.SeekState;
import player.SourceHolder;
import player.TrackGroupHolder;

import preview.PreviewSize;

import r4.PlaybackSnapshot;
import r4.PlayerHolder;
import r4.VideoSizeCallback;
import r4.v_2;

import scanner.ScannerCallback;
import scanner.ScannerHandler;

import state.StateChange;

import tasks.ResultSource;

import timeline.TimelineHolder;

import video.VideoSizeInfo;

import work.LockedRunner;
import work.PigeonHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {
    /**
     * Builds a task from kind, target and argument and runs it synchronously on the calling
     * thread.
     */
    private static void run(int kind, Object target, Object argument) {
        new DispatchTask(kind, target, argument).run();
    }

    @Test
    public void resultsAndEventsAreForwarded() {
        MethodResult failed = new MethodResult();
        // Kind 8 answers the result as an error, with code COMPRESSION_ERROR and the argument as
        // message.
        run(8, failed, "codec failed");
        assertEquals("COMPRESSION_ERROR", failed.errorCode);
        assertEquals("codec failed", failed.errorMessage);
        MethodResult thumbnail = new MethodResult();
        // Kind 9 answers with ThumbnailResult.toMap, so a 4x3 result arrives as its path, width
        // and height.
        run(9, thumbnail, new ThumbnailResult("/t.jpeg", 4, 3));
        assertEquals(Map.of("path", "/t.jpeg", "width", 4, "height", 3), thumbnail.value);

        w_2 stateResult = new w_2();
        StateChange change = new StateChange();
        change.value = "paused";
        // Kind 10 answers with the StateChange's value string, not the StateChange itself.
        run(10, stateResult, change);
        assertEquals("paused", stateResult.value);
        N_2 cameraResult = new N_2();
        // Kind 13 answers with the argument as given.
        run(13, cameraResult, 7);
        assertEquals(7, cameraResult.value);
        EventStreamHandler stream = new EventStreamHandler();
        stream.sink = new F7.h_2();
        ArrayList<Object> list = new ArrayList<>(List.of(1, 2));
        // Kind 16 sends the whole list as one event, so the sink records a single list rather than
        // two numbers.
        run(16, stream, list);
        assertEquals(List.of(list), stream.sink.events);

        HotUpdateStreamHandler hotUpdate = new HotUpdateStreamHandler();
        F7.h_2 hotUpdateSink = new F7.h_2();
        // Sent before onListen, with no sink and not listening, so it is dropped without throwing.
        run(21, hotUpdate, Map.of("phase", "early"));
        hotUpdate.onListen(null, hotUpdateSink);
        run(21, hotUpdate, Map.of("phase", "ready"));
        // Clearing the sink while still listening also drops events; delivery needs both a sink
        // and listening set.
        hotUpdate.sink = null;
        run(21, hotUpdate, Map.of("phase", "no sink"));
        hotUpdate.onCancel(null);
        // After onCancel nothing is delivered, so only the ready event reaches the sink.
        run(21, hotUpdate, Map.of("phase", "late"));
        assertEquals(List.of(Map.of("phase", "ready")), hotUpdateSink.events);

        EventChannelApi scannerEvents = new EventChannelApi();
        // With no sink, both scanner event kinds drop their argument without throwing.
        run(25, scannerEvents, "dropped");
        run(26, scannerEvents, "dropped");
        F7.h_2 scannerSink = new F7.h_2();
        scannerEvents.sink = scannerSink;
        run(25, scannerEvents, "code");
        // Kind 25 sends the argument unchanged, while kind 26 prefixes it with
        // MOBILE_SCANNER_BARCODE_ERROR and a colon.
        run(26, scannerEvents, "camera closed");
        assertEquals(List.of("code", "MOBILE_SCANNER_BARCODE_ERROR: camera closed"), scannerSink.events);

        ScannerHandler scanner = new ScannerHandler();
        MethodResult barcodes = new MethodResult();
        scanner.pendingResult = barcodes;
        // Kind 28 answers the pending result with a barcode map and clears it, so one result is
        // never answered twice.
        run(28, scanner, List.of("123"));
        assertEquals(Map.of("name", "barcode", "data", List.of("123")), barcodes.value);
        assertNull(scanner.pendingResult);
        // With nothing pending, a second barcode list is dropped without throwing.
        run(28, scanner, List.of("456"));
        MethodResult scanError = new MethodResult();
        scanner.pendingResult = scanError;
        // Kind -1 answers the pending result with the barcode error code and clears it as well.
        run(-1, scanner, "no camera");
        assertEquals("MOBILE_SCANNER_BARCODE_ERROR", scanError.errorCode);
        assertNull(scanner.pendingResult);
        // Kind 29 with no pending result does not throw.
        run(29, scanner, "no result waiting");
    }

    /**
     * Places the characteristics at node.a.b, the depth at which the camera's exposurePoint and
     * focusPoint fields hold them here.
     */
    private static i_2.Node walkTo(Object characteristics) {
        i_2.Node node = new i_2.Node();
        node.a = new i_2.Node();
        node.a.b = characteristics;
        return node;
    }

    /**
     * Builds a camera whose exposure and focus point objects share one set of characteristics,
     * runs kind 11 with a 1280x720 size and returns the PreviewRunnable it posts. A null
     * maxRegionsAe leaves that key unset, so a missing value can be tested.
     */
    private static PreviewRunnable preview(Integer maxRegionsAe, Integer maxRegionsAf) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        if (maxRegionsAe != null) {
            shadowOf(characteristics).set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, maxRegionsAe);
        }
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, maxRegionsAf);
        List<PreviewRunnable> posted = new ArrayList<>();
        W_2 ui = new W_2();
        // Handler.post ends in sendMessageAtTime, so overriding it captures each posted runnable
        // instead of queuing it; the test reads the runnable without running the looper.
        ui.c = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                return posted.add((PreviewRunnable) message.getCallback());
            }
        };
        i_2 camera = new i_2();
        camera.Z = ui;
        M7.a_2 exposure = new M7.a_2();
        exposure.b = new M7.ExposureLockState();
        L7.b_2 focus = new L7.b_2();
        focus.b = new L7.AutoFocusState();
        // The posted runnable must pick these states up by the EXPOSURE_LOCK and AUTO_FOCUS keys,
        // as the assertSame checks require.
        camera.a.a.put("EXPOSURE_LOCK", exposure);
        camera.a.a.put("AUTO_FOCUS", focus);
        camera.a.exposurePoint = walkTo(characteristics);
        camera.a.focusPoint = walkTo(characteristics);
        c_2 holder = new c_2();
        holder.b = camera;
        PreviewSize size = new PreviewSize();
        size.size = new Size(1280, 720);
        run(11, holder, size);
        PreviewRunnable runnable = posted.get(0);
        // The preview size is handed over split into width and height.
        assertEquals(List.of(1280, 720), List.of(runnable.width, runnable.height));
        assertSame(exposure.b, runnable.exposureLockState);
        assertSame(focus.b, runnable.autoFocusState);
        return runnable;
    }

    @Test
    public void cameraPreviewOrientationAndErrorsReachDart() {
        // A missing AE region count reads as unsupported, while an AF count of 1 reads as
        // supported.
        PreviewRunnable missingAndOne = preview(null, 1);
        assertFalse(missingAndOne.exposurePointSupported);
        assertTrue(missingAndOne.focusPointSupported);
        // A count of 1 reads as supported and 0 as unsupported, which together with the missing
        // case fixes all three paths.
        PreviewRunnable oneAndZero = preview(1, 0);
        assertTrue(oneAndZero.exposurePointSupported);
        assertFalse(oneAndZero.focusPointSupported);

        BinaryChannel engine = new BinaryChannel();
        List<Object> received = new ArrayList<>();
        engine.dartListener = (name, message) -> received.add(List.of(name, message));
        OrientationSource source = new OrientationSource();
        source.channel = engine;
        W_2 pair = new W_2();
        pair.b = source;
        // Kind 12 sends each orientation on the pigeon deviceOrientationChanged channel. In
        // values() order the four map to PORTRAIT_UP, PORTRAIT_DOWN, LANDSCAPE_LEFT and
        // LANDSCAPE_RIGHT, each wrapped in a one-element list.
        for (h_2 orientation : h_2.values()) {
            run(12, pair, orientation);
        }
        String orientationChannel = "dev.flutter.pigeon.camera_android.CameraGlobalEventApi.deviceOrientationChanged";
        assertEquals(List.of(
                List.of(orientationChannel, List.of(E_2.PORTRAIT_UP)),
                List.of(orientationChannel, List.of(E_2.PORTRAIT_DOWN)),
                List.of(orientationChannel, List.of(E_2.LANDSCAPE_LEFT)),
                List.of(orientationChannel, List.of(E_2.LANDSCAPE_RIGHT))), received);

        received.clear();
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.suffix = "3";
        errorInfo.channel = engine;
        // Kind 14 sends the message on the error channel name with the ErrorInfo's suffix
        // appended, so suffix 3 gives a name ending in error3.
        pair.d = errorInfo;
        run(14, pair, "camera disconnected");
        assertEquals(List.of(List.of("dev.flutter.pigeon.camera_android.CameraEventApi.error3", List.of("camera disconnected"))), received);
    }

    @Test
    public void playerEventsReachTheirListeners() {
        MediaMetricsListener metrics = new MediaMetricsListener();
        PlaybackMetrics playbackMetrics = new PlaybackMetrics.Builder().build();
        // Kinds 0 and 1 hand the metrics object and then the state event on unchanged; the test
        // finds each, by identity, as the reported value.
        run(0, metrics, playbackMetrics);
        assertSame(playbackMetrics, metrics.d.reported);
        PlaybackStateEvent stateEvent = new PlaybackStateEvent.Builder().setState(PlaybackStateEvent.STATE_PLAYING).build();
        run(1, metrics, stateEvent);
        assertSame(stateEvent, metrics.d.reported);

        AudioRendererEventListener.EventDispatcher audio = new AudioRendererEventListener.EventDispatcher();
        audio.b = new AudioRendererEventListener();
        CodecParameters parameters = new CodecParameters();
        // Kinds 2 and 3 hand codec parameters and then a decoder name to the same renderer
        // listener.
        run(2, audio, parameters);
        assertSame(parameters, audio.b.received);
        run(3, audio, "c2.android.aac.decoder");
        assertEquals("c2.android.aac.decoder", audio.b.received);

        SourceHolder source = new SourceHolder();
        MediaPeriodRequest request = new MediaPeriodRequest();
        // Kind 4 hands the request to the source holder and kind 5 the bitmap to the callbacks,
        // both by reference.
        run(4, source, request);
        assertSame(request, source.received);
        PlayerCallbacks callbacks = new PlayerCallbacks();
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        run(5, callbacks, bitmap);
        assertSame(bitmap, callbacks.bitmap);

        MediaCodecRenderer renderer = new MediaCodecRenderer();
        FormatHolder format = new FormatHolder();
        format.format = "video/avc";
        // Kind 17 stores the format string taken out of FormatHolder, not the holder itself.
        run(17, renderer, format);
        assertEquals("video/avc", renderer.N0.get());
        List<MediaSourceEventListener> accepted = new ArrayList<>();
        MediaSourceEventListener listener = new MediaSourceEventListener() {};
        // Kind 18 treats its target as a Consumer and passes it the listener.
        run(18, (Consumer<MediaSourceEventListener>) accepted::add, listener);
        assertEquals(List.of(listener), accepted);

        PlayerHolder playerHolder = new PlayerHolder();
        playerHolder.player = new v_2();
        PlayerApi api = new PlayerApi();
        api.playerHolder = playerHolder;
        VideoSizeInfo size = new VideoSizeInfo();
        // Kind 22 hands the player's event listeners event id 25 with the size wrapped in a
        // VideoSizeCallback.
        run(22, api, size);
        assertEquals(25, playerHolder.player.eventListeners.eventId);
        assertSame(size, ((VideoSizeCallback) playerHolder.player.eventListeners.event).videoSizeInfo);

        TimelineHolder timeline = new TimelineHolder();
        playerHolder.player.analyticsDispatcher.state.current = timeline;
        PlaybackSnapshot snapshot = new PlaybackSnapshot();
        // This constructor takes no kind number and sets kind 24 itself. Running it stores the
        // snapshot on the player and dispatches analytics event 1017.
        DispatchTask kind24 = new DispatchTask(api, snapshot, new ActionLock());
        assertEquals(24, kind24.kind);
        kind24.run();
        assertSame(snapshot, playerHolder.player.snapshot);
        assertEquals(1017, playerHolder.player.analyticsDispatcher.eventId);
        SyncLock lock = new SyncLock();
        // Kind 23 dispatches event 1020 with a ScannerCallback holding the lock and an event time
        // built on the current timeline, and clears the stored snapshot.
        run(23, api, lock);
        assertEquals(1020, playerHolder.player.analyticsDispatcher.eventId);
        ScannerCallback sent = (ScannerCallback) playerHolder.player.analyticsDispatcher.event;
        assertSame(lock, sent.lock);
        assertSame(timeline, sent.eventTime.timeline);
        assertNull(playerHolder.player.snapshot);
    }

    /**
     * Wraps a MediaItem built from a clipping builder whose three fields are set straight from the
     * arguments.
     */
    private static MediaItemWrapper wrapper(long startMs, long startUs, long endUs) {
        MediaItem.ClippingConfiguration.Builder clipping = new MediaItem.ClippingConfiguration.Builder();
        clipping.a = startMs;
        clipping.b = startUs;
        clipping.d = endUs;
        MediaItemHolder holder = new MediaItemHolder();
        holder.item = new MediaItem(new MediaItem.ClippingConfiguration(clipping));
        return new MediaItemWrapper(holder);
    }

    /**
     * Builds a controller in the given state, with one track group of the given items, a pending
     * seek at 5000 and a subtitle, then runs kind 6 with a new track list and title. In state 1
     * the task throws NullPointerException, yet tracks and title are already applied. In every
     * state the subtitle is kept.
     */
    private static PlayerController controller(int state, MediaItemWrapper... items) {
        PlayerController controller = new PlayerController();
        controller.state = state;
        controller.playerState = new PlayerState();
        controller.playerState.state = 1;
        controller.settings.subtitle = "earlier";
        GroupList groups = new GroupList();
        groups.add(new TrackGroupHolder(new K0_2(List.of((Object[]) items))));
        controller.playlist = new PlaylistSnapshot();
        controller.playlist.groups = groups;
        controller.pendingSeek = new SeekState();
        controller.pendingSeek.position = 5000;
        PigeonHolder pigeon = new PigeonHolder();
        pigeon.controller = controller;
        W_2 pair = new W_2();
        pair.c = "Title";
        PlayerStateHolder holder = new PlayerStateHolder();
        holder.pigeon = pigeon;
        holder.pair = pair;
        DispatchTask task = new DispatchTask(6, holder, new U_2(new K0_2(List.of("track"))));
        if (state == 1) {
            assertThrows(NullPointerException.class, task::run);
        } else {
            task.run();
        }
        assertEquals(List.of("track"), controller.settings.tracks);
        assertEquals("Title", controller.settings.title);
        assertEquals("earlier", controller.settings.subtitle);
        return controller;
    }

    @Test
    public void playerTimelineAdvancesByState() {
        // State 5 moves the controller to 6 and the player state to 2, sets the seek position to
        // 3000 and leaves the timeline unfinished.
        PlayerController seeking = controller(5, wrapper(0, 2000, 9000));
        assertEquals(6, seeking.state);
        assertEquals(2, seeking.playerState.state);
        assertEquals(3000, seeking.seekPosition);
        assertFalse(seeking.finished);

        // State 6 consumes the pending seek, sets status 1 and finishes the timeline.
        PlayerController sought = controller(6, wrapper(0, 2000, 9000));
        assertNull(sought.pendingSeek);
        assertEquals(1, sought.settings.status);
        assertTrue(sought.finished);
        // Another state, here 4, finishes without touching the pending seek or the status.
        PlayerController other = controller(4, wrapper(0, 2000, 9000));
        assertTrue(other.finished);
        assertEquals(5000, other.pendingSeek.position);
        assertEquals(0, other.settings.status);

        // State 1 rebuilds the playlist. The first item becomes a new MediaItem whose first
        // clipping value is divided by 1000, 3,000,000 to 3000, with the other two kept. The
        // second keeps its MediaItem inside a new wrapper.
        MediaItemWrapper first = wrapper(3_000_000, 2000, 9000);
        MediaItemWrapper second = wrapper(4_000_000, 2000, 9000);
        PlayerController rebuilt = controller(1, first, second);
        assertEquals(2, rebuilt.state);
        assertEquals(2, rebuilt.playerState.state);
        K0_2 group = ((TrackGroupHolder) ((List<?>) rebuilt.playlist.groups).get(0)).group;
        MediaItem newFirst = ((MediaItemWrapper) group.get(0)).item;
        assertNotSame(first.item, newFirst);
        assertEquals(List.of(3000L, 2000L, 9000L), List.of(newFirst.e.a, newFirst.e.b, newFirst.e.d));
        assertSame(second.item, ((MediaItemWrapper) group.get(1)).item);
        assertNotSame(second, group.get(1));
    }

    @Test
    public void helpersRunTheirCallbacks() throws Exception {
        ScheduleOwner owner = new ScheduleOwner();
        owner.schedule = new ScheduleHolder();
        // Kind 7 ignores its null target and uses only the argument's schedule; a null schedule
        // throws NullPointerException.
        run(7, null, owner);
        owner.schedule = null;
        assertThrows(NullPointerException.class, () -> run(7, null, owner));

        LockedRunner runner = new LockedRunner();
        // Kind 15 lets the runnable's exception escape but still marks the runner finished.
        assertThrows(IllegalStateException.class, () -> run(15, runner, (Runnable) () -> {
            throw new IllegalStateException();
        }));
        assertTrue(runner.finished);

        List<Object> received = new ArrayList<>();
        // Kind 19 hands the typeface to the callback, and kind 20 hands the source's result to the
        // listener.
        run(19, (E7.TypefaceCallback) received::add, Typeface.MONOSPACE);
        ResultSource source = new ResultSource();
        source.result = "done";
        run(20, source, (listeners.ResultListener) received::add);
        assertEquals(List.of(Typeface.MONOSPACE, "done"), received);

        ThreadFuture<Object> fine = new ThreadFuture<>(() -> "ok");
        ThreadFuture<Object> broken = new ThreadFuture<>(() -> {
            throw new IllegalStateException();
        });
        fine.run();
        broken.run();
        // Kind 27 calls the failure callback only for the future that ended with an exception, so
        // the list grows to exactly three entries.
        run(27, fine, (failure.FailureCallback) () -> received.add("fine failed"));
        run(27, broken, (failure.FailureCallback) () -> received.add("broken failed"));
        assertEquals("broken failed", received.get(received.size() - 1));
        assertEquals(3, received.size());
    }
}
