/*
 * A single Runnable that carries many small deferred callbacks. The integer selector, receiver and
 * payload are fixed at construction, and run() casts the receiver and payload to whatever types
 * that selector expects and then makes one forwarding call. The cases cover media metrics and
 * renderer events, player timeline and analytics updates, Flutter result replies and event-channel
 * sends for camera, thumbnail, hot-update and barcode-scanner features, and completion of locked
 * runners and futures. Each task holds all its inputs in three final fields and shares no state
 * with other tasks, so it can be posted to any Handler or executor.
 */
package app.dispatch;

import E7.PluginResult;
import E7.TypefaceCallback;
import E7.h_2;

import I5.L4_2;

import R5.GroupList;
import R5.IntegerWrapper;
import R5.K0_2;
import R5.U_2;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.os.Handler;

import androidx.lifecycle.W_2;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.CodecParameters;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.analytics.MediaMetricsListener;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import api.ChannelApi;
import api.ErrorInfo;
import api.EventChannelApi;
import api.PlayerApi;

import app.hotupdate.HotUpdateStreamHandler;
import app.thumbnail.ThumbnailResult;

import callbacks.DeferredCallback;

import common.PreviewRunnable;
import common.ScheduleHolder;
import common.ScheduleOwner;

import events.EventStreamHandler;

import F7.BinaryChannel;

import failure.FailureCallback;

import futures.ThreadFuture;

import io.flutter.plugins.camera.E_2;
import io.flutter.plugins.camera.N_2;
import io.flutter.plugins.camera.w_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import L7.AutoFocusState;

import listeners.ResultListener;

import locks.ActionLock;
import locks.SyncLock;

import M7.ExposureLockState;

import maps.MapUtils;

import orientation.OrientationSource;

import pairs.KeyValue;

import player.MediaItemHolder;
import player.MediaItemWrapper;
import player.MediaPeriodRequest;
import player.PlayerCallbacks;
import player.PlayerController;
import player.PlayerSettings;
import player.PlayerState;
import player.PlayerStateHolder;
import player.PlaylistFactory;
import player.PlaylistSnapshot;
import player.SeekState;
import player.SourceHolder;
import player.TrackGroupBuilder;
import player.TrackGroupHolder;

import preview.PreviewSize;

import r4.PlaybackSnapshot;
import r4.PlayerHolder;
import r4.VideoSizeCallback;
import r4.v_2;

import reply.ReplyCallback;

import s4.AnalyticsDispatcher;
import s4.EventRunnable;

import scanner.ScannerCallback;
import scanner.ScannerHandler;

import selection.Selection;

import state.StateChange;

import tasks.ResultSource;

import timeline.TimelineHolder;

import video.VideoSizeInfo;

import work.LockedRunner;
import work.PigeonHolder;

/** Runs one of several posted callbacks; {@code kind} selects which one. */
public final class DispatchTask implements Runnable {
  /**
   * Selects the case in run(). Values 0 to 28 each have their own case. Any other value falls to
   * the default case, which treats target as a ScannerHandler and argument as an error message.
   */
  public final int kind;
  /**
   * Receiver of the dispatched call. The runtime type it needs depends on kind, and a mismatch
   * shows up only when run() casts it, as a ClassCastException.
   */
  public final Object target;
  /**
   * Payload handed to the target. Kinds 13 and 25 forward it unchanged, so a null value reaches
   * the receiver as is; other kinds cast or dereference it.
   */
  public final Object argument;

  /**
   * Stores the three values without any check, so whoever posts the task must make kind, target
   * and argument agree.
   */
  public DispatchTask(int kind, Object target, Object argument) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }

  /**
   * Every case ends in a return or a throw, so no case falls through into the next, and each run
   * makes at most one forwarding call per case.
   */
  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        {
          // Kinds 0 and 1 forward the argument to the same member d of the listener. They differ
          // only in the report method called and the argument type.
          MediaMetricsListener mediaMetricsListener = (MediaMetricsListener) this.target;
          PlaybackMetrics playbackMetrics = (PlaybackMetrics) this.argument;
          mediaMetricsListener.d.reportPlaybackMetrics(playbackMetrics);
          return;
        }
      case 1:
        {
          MediaMetricsListener mediaMetricsListener = (MediaMetricsListener) this.target;
          PlaybackStateEvent playbackStateEvent = (PlaybackStateEvent) this.argument;
          mediaMetricsListener.d.reportPlaybackStateEvent(playbackStateEvent);
          return;
        }
      case 2:
        {
          // Kinds 2 and 3 both reach the listener held in the dispatcher's b field: kind 2 passes
          // codec parameters to l, and kind 3 passes a string to h.
          AudioRendererEventListener.EventDispatcher eventDispatcher = (AudioRendererEventListener.EventDispatcher) this.target;
          CodecParameters codecParameters = (CodecParameters) this.argument;
          AudioRendererEventListener audioRendererEventListener = eventDispatcher.b;
          audioRendererEventListener.l(codecParameters);
          return;
        }
      case 3:
        {
          AudioRendererEventListener.EventDispatcher eventDispatcher = (AudioRendererEventListener.EventDispatcher) this.target;
          String name = (String) this.argument;
          AudioRendererEventListener audioRendererEventListener = eventDispatcher.b;
          audioRendererEventListener.h(name);
          return;
        }
      case 4:
        {
          SourceHolder sourceHolder = (SourceHolder) this.target;
          MediaPeriodRequest mediaPeriodRequest = (MediaPeriodRequest) this.argument;
          // Kind 4 does not handle the request here. It posts the holder and the request again
          // through the holder's handler, wrapped in a DeferredCallback, so the work happens in a
          // later step.
          sourceHolder.handler.post(-1, new DeferredCallback(sourceHolder, mediaPeriodRequest));
          return;
        }
      case 5:
        ((PlayerCallbacks) this.target).onBitmap((Bitmap) this.argument);
        return;
      case 6:
        {
          // Kind 6 merges a new timeline into the controller's settings and then moves the
          // controller's state on. From 1 it rebuilds the playlist, from 2 it goes to 3, from 3 to
          // 4 and from 5 to 6. State 6 and any other value end in finish.
          PlayerStateHolder playerStateHolder = (PlayerStateHolder) this.target;
          U_2 timeline = (U_2) this.argument;
          PigeonHolder pigeonHolder = playerStateHolder.pigeon;
          K0_2 timelineGroup = timeline.g();
          W_2 pair = playerStateHolder.pair;
          String title = (String) pair.c;
          String subtitle = (String) pair.d;
          PlayerController playerController = (PlayerController) pigeonHolder.controller;
          PlayerSettings playerSettings = playerController.settings;
          // Groups are appended rather than replaced, so repeated timelines add up in tracks.
          // Title and subtitle are overwritten only by non-null values, so earlier ones are kept
          // otherwise.
          playerSettings.tracks.addAll(timelineGroup);
          if (title != null) {
            playerSettings.title = title;
          }
          if (subtitle != null) {
            playerSettings.subtitle = subtitle;
          }
          // pending is cleared before the state switch, so every branch below starts with no
          // pending request.
          playerController.pending = null;
          int state = playerController.state;
          if (state != 1) {
            if (state == 2) {
              playerController.playerState = null;
              playerController.state = 3;
              throw null;
            }
            if (state == 3) {
              playerController.state = 4;
              throw null;
            }
            if (state == 5) {
              playerController.state = 6;
              PlaylistSnapshot playlistSnapshot = playerController.playlist;
              playlistSnapshot.getClass();
              // The seek target's media item is the first item of the first group in the playlist.
              MediaItemWrapper wrapper = (MediaItemWrapper) ((TrackGroupHolder) ((GroupList) playlistSnapshot.groups).get(0)).group.get(0);
              SeekState seekState = playerController.pendingSeek;
              seekState.getClass();
              MediaItem.ClippingConfiguration clipping = wrapper.item.e;
              long clipOffset = clipping.b;
              long clipBound = clipping.d;
              // Position and index come from pendingSeek, and the bound comes from the item's
              // clipping. The sink receives the position relative to the clip offset: a seek to
              // 12000 with an offset of 2000 passes 10000.
              PlaylistSnapshot snapshot = PlaylistFactory.create(playerController.playlist, seekState.position, clipBound, seekState.index, true, true);
              playerController.playerState.getClass();
              PlayerState playerState = playerController.playerState;
              // The result of the state == 1 check is passed to q, and then the player state is
              // moved to 2.
              L4_2.q(playerState.state == 1);
              playerState.state = 2;
              playerController.applySeek(snapshot, playerController.playerState, playerController.sink, seekState.position - clipOffset);
            } else if (state == 6) {
              // Leaving state 6 drops the pending seek and sets the settings status to 1 before
              // finish runs.
              playerController.pendingSeek = null;
              playerSettings.status = 1;
              PlayerController.finish(playerController);
            } else {
              PlayerController.finish(playerController);
            }
            return;
          }
          // From state 1 the controller moves to 2 and builds a copy of the playlist. In the copy
          // every group is rebuilt, and each new group is tagged with the same IntegerWrapper
          // holding 2.
          playerController.state = 2;
          PlaylistSnapshot playlistSnapshot = playerController.playlist;
          playlistSnapshot.getClass();
          Integer groupKind = 2;
          IntegerWrapper integerWrapper = new IntegerWrapper(groupKind);
          PlaylistSnapshot copy = playlistSnapshot.copy();
          GroupList groups = (GroupList) playlistSnapshot.groups;
          ArrayList arrayList = new ArrayList<>();
          for (int i = 0; i < groups.size(); i++) {
            K0_2 trackGroup = ((TrackGroupHolder) groups.get(i)).group;
            ArrayList items = new ArrayList<>();
            for (int j = 0; j < trackGroup.d; j++) {
              MediaItemWrapper wrapper = (MediaItemWrapper) trackGroup.get(j);
              MediaItemHolder holder = wrapper.toHolder();
              MediaItem item = wrapper.item;
              // Only the first item of each group gets a new clipping start. Later items are
              // copied through their holders without change.
              if (j == 0) {
                MediaItem.ClippingConfiguration.Builder builder = item.e.a();
                long start = item.e.a;
                // The new start is computed from the old one through Util.g0 and Util.Q. The check
                // passed to e requires the result to be zero or more.
                long position = Util.Q(Util.g0(0L) + start);
                L4_2.e(position >= 0L);
                builder.a = position;
                MediaItem.ClippingConfiguration clippingConfiguration = new MediaItem.ClippingConfiguration(builder);
                MediaItem.Builder itemBuilder = item.a();
                itemBuilder.d = clippingConfiguration.a();
                holder.item = itemBuilder.a();
              }
              items.add(new MediaItemWrapper(holder));
            }
            TrackGroupBuilder trackGroupBuilder = new TrackGroupBuilder(integerWrapper);
            trackGroupBuilder.items.addAll(items);
            arrayList.add(new TrackGroupHolder(trackGroupBuilder));
          }
          // The rebuilt groups replace those of the copy before commit is called on it. The
          // original snapshot is only read in this branch.
          copy.setGroups(arrayList);
          copy.commit();
          playerController.playerState.getClass();
          PlayerState playerState = playerController.playerState;
          L4_2.q(playerState.state == 1);
          playerState.state = 2;
          throw null;
        }
      case 7:
        {
          Selection selection = (Selection) this.target;
          ScheduleOwner scheduleOwner = (ScheduleOwner) this.argument;
          // Kind 7 copies the selection's items into a new set when a selection is given. A null
          // selection leaves the set empty.
          Set set = new HashSet<>();
          if (selection != null) {
            set.addAll(selection.items);
          }
          ((ScheduleHolder) scheduleOwner.schedule).getClass();
          return;
        }
      // Kind 8 reports a failure under the fixed code COMPRESSION_ERROR, with the argument as the
      // message. Kind 9 replies with success on the same kind of result, with the thumbnail turned
      // into a map.
      case 8:
        ((PluginResult) this.target).error("COMPRESSION_ERROR", (String) this.argument, null);
        return;
      case 9:
        ((PluginResult) this.target).success(((ThumbnailResult) this.argument).toMap());
        return;
      case 10:
        ((w_2) this.target).success(((StateChange) this.argument).value);
        return;
      case 11:
        {
          // Kind 11 gathers the preview width and height, the exposure-lock and auto-focus states
          // from the camera's feature map, and whether metering and focus regions are supported.
          // It then posts all of them as one PreviewRunnable to the handler held in the camera's Z
          // pair.
          io.flutter.plugins.camera.c_2 cameraHolder = (io.flutter.plugins.camera.c_2) this.target;
          PreviewSize previewSize = (PreviewSize) this.argument;
          io.flutter.plugins.camera.i_2 camera = cameraHolder.b;
          W_2 uiHandler = camera.Z;
          Integer width = previewSize.size.getWidth();
          Integer height = previewSize.size.getHeight();
          ExposureLockState exposureLockState = ((M7.a_2) camera.a.a.get("EXPOSURE_LOCK")).b;
          AutoFocusState autoFocusState = ((L7.b_2) camera.a.a.get("AUTO_FOCUS")).b;
          Integer maxRegionsAe = ((CameraCharacteristics) camera.a.b().a.b)
              .get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
          // A point counts as supported only if the characteristic is present and allows at least
          // one region, so null and 0 both give false.
          Boolean exposurePointSupported = maxRegionsAe != null && maxRegionsAe.intValue() > 0;
          Integer maxRegionsAf = ((CameraCharacteristics) camera.a.c().a.b)
              .get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
          Boolean focusPointSupported = maxRegionsAf != null && maxRegionsAf.intValue() > 0;
          ((Handler) uiHandler.c).post(new PreviewRunnable(uiHandler, width, height, exposurePointSupported, focusPointSupported, exposureLockState, autoFocusState));
          return;
        }
      case 12:
        {
          W_2 pair = (W_2) this.target;
          h_2 deviceOrientation = (h_2) this.argument;
          OrientationSource orientationSource = (OrientationSource) pair.b;
          E_2 cameraOrientation;
          // The device orientation is mapped to the camera enum value by value, and any value not
          // listed falls back to PORTRAIT_UP.
          switch (deviceOrientation) {
            case PORTRAIT_UP:
              cameraOrientation = E_2.PORTRAIT_UP;
              break;
            case PORTRAIT_DOWN:
              cameraOrientation = E_2.PORTRAIT_DOWN;
              break;
            case LANDSCAPE_LEFT:
              cameraOrientation = E_2.LANDSCAPE_LEFT;
              break;
            case LANDSCAPE_RIGHT:
              cameraOrientation = E_2.LANDSCAPE_RIGHT;
              break;
            default:
              cameraOrientation = E_2.PORTRAIT_UP;
              break;
          }
          d4.c_2 messageCodec = new d4.c_2(18);
          BinaryChannel binaryChannel = (BinaryChannel) orientationSource.channel;
          io.flutter.plugins.camera.A_2 pigeonCodec = io.flutter.plugins.camera.A_2.d;
          // The orientation is sent as a one-element list on a fixed global channel name, and the
          // reply callback is given the same name.
          ChannelApi channelApi = new ChannelApi(binaryChannel,
              "dev.flutter.pigeon.camera_android.CameraGlobalEventApi.deviceOrientationChanged", pigeonCodec, null,
              6);
          List list = Collections.singletonList(cameraOrientation);
          channelApi.send(new ArrayList<>(list),
              new ReplyCallback(messageCodec,
                  "dev.flutter.pigeon.camera_android.CameraGlobalEventApi.deviceOrientationChanged", 7));
          return;
        }
      case 13:
        ((N_2) this.target).success(this.argument);
        return;
      case 14:
        {
          W_2 pair = (W_2) this.target;
          String message = (String) this.argument;
          ErrorInfo errorInfo = (ErrorInfo) pair.d;
          d4.c_2 messageCodec = new d4.c_2(18);
          // The error channel name joins the fixed prefix with the suffix from the pair's
          // ErrorInfo. For example, a suffix of .1 gives
          // dev.flutter.pigeon.camera_android.CameraEventApi.error.1, and the message is sent as a
          // one-element list.
          String channelName = "dev.flutter.pigeon.camera_android.CameraEventApi.error" + (String) errorInfo.suffix;
          BinaryChannel binaryChannel = (BinaryChannel) errorInfo.channel;
          io.flutter.plugins.camera.A_2 pigeonCodec = io.flutter.plugins.camera.A_2.d;
          ChannelApi channelApi = new ChannelApi(binaryChannel, channelName, pigeonCodec, null, 6);
          List list = Collections.singletonList(message);
          channelApi.send(new ArrayList<>(list), new ReplyCallback(messageCodec, channelName, 4));
          return;
        }
      case 15:
        {
          LockedRunner lockedRunner = (LockedRunner) this.target;
          Runnable runnable = (Runnable) this.argument;
          lockedRunner.getClass();
          // The finally block calls finish even when the runnable throws. The exception then still
          // propagates out of run().
          try {
            runnable.run();
          } finally {
            lockedRunner.finish();
          }
          return;
        }
      case 16:
        {
          EventStreamHandler eventStreamHandler = (EventStreamHandler) this.target;
          ArrayList list = (ArrayList) this.argument;
          // Kind 16 pushes the whole list as one success event on the handler's sink.
          eventStreamHandler.sink.success(list);
          return;
        }
      case 17:
        {
          MediaCodecRenderer mediaCodecRenderer = (MediaCodecRenderer) this.target;
          FormatHolder formatHolder = (FormatHolder) this.argument;
          mediaCodecRenderer.N0.set(mediaCodecRenderer.S(formatHolder, mediaCodecRenderer.H0, 0));
          return;
        }
      // Kinds 18 and 19 pass the argument straight to a consumer or a typeface callback, after the
      // casts.
      case 18:
        ((Consumer) this.target).accept((MediaSourceEventListener) this.argument);
        return;
      case 19:
        ((TypefaceCallback) this.target).apply((Typeface) this.argument);
        return;
      case 20:
        {
          ResultSource resultSource = (ResultSource) this.target;
          ((ResultListener) this.argument).onResult(resultSource.getResult());
          return;
        }
      case 21:
        {
          HotUpdateStreamHandler hotUpdateStreamHandler = (HotUpdateStreamHandler) this.target;
          Map map = (Map) this.argument;
          // Both the listening flag and the sink are read when the task runs. If listening is
          // false or the sink is null by then, the map is discarded.
          if (hotUpdateStreamHandler.listening) {
            F7.h_2 eventSink = hotUpdateStreamHandler.sink;
            if (eventSink != null) {
              eventSink.success(map);
            }
          }
          return;
        }
      case 22:
        {
          PlayerApi playerApi = (PlayerApi) this.target;
          VideoSizeInfo videoSizeInfo = (VideoSizeInfo) this.argument;
          PlayerHolder playerHolder = (PlayerHolder) playerApi.playerHolder;
          // Kind 22 notifies the player's listeners under event id 25, with the video size wrapped
          // in a VideoSizeCallback.
          playerHolder.player.eventListeners.sendEvent(25, new VideoSizeCallback(videoSizeInfo));
          return;
        }
      case 23:
        {
          // Kind 23 syncs with the lock first. It then sends analytics event 1020 for the current
          // timeline, with a callback that holds the lock.
          PlayerApi playerApi = (PlayerApi) this.target;
          SyncLock syncLock = (SyncLock) this.argument;
          // acquire and release the lock to see its latest state
          synchronized (syncLock) {}
          PlayerHolder playerHolder = (PlayerHolder) playerApi.playerHolder;
          v_2 player = playerHolder.player;
          AnalyticsDispatcher analyticsDispatcher = player.analyticsDispatcher;
          s4.a_2 eventTime = analyticsDispatcher.generateEventTime((TimelineHolder) analyticsDispatcher.state.current);
          analyticsDispatcher.sendEvent(eventTime, 1020, new ScannerCallback(eventTime, syncLock, 11));
          // The snapshot is cleared only after event 1020 has been sent. Kind 24 does the reverse
          // and sets it before sending its own event.
          player.snapshot = null;
          return;
        }
      case 24:
        {
          PlayerApi playerApi = (PlayerApi) this.target;
          PlaybackSnapshot playbackSnapshot = (PlaybackSnapshot) this.argument;
          PlayerHolder playerHolder = (PlayerHolder) playerApi.playerHolder;
          v_2 player = playerHolder.player;
          // The new snapshot is stored on the player before event 1017 is sent with the current
          // event time.
          player.snapshot = playbackSnapshot;
          AnalyticsDispatcher analyticsDispatcher = player.analyticsDispatcher;
          analyticsDispatcher.sendEvent(analyticsDispatcher.generateCurrentEventTime(), 1017, new EventRunnable(11));
          return;
        }
      case 25:
        {
          EventChannelApi eventChannelApi = (EventChannelApi) this.target;
          Object value = this.argument;
          // Kinds 25 and 26 read the sink when the task runs. When it is null, the value or the
          // error is dropped without any reply.
          F7.h_2 eventSink = (F7.h_2) eventChannelApi.sink;
          if (eventSink != null) {
            eventSink.success(value);
          }
          return;
        }
      case 26:
        {
          EventChannelApi eventChannelApi = (EventChannelApi) this.target;
          String message = (String) this.argument;
          F7.h_2 eventSink = (F7.h_2) eventChannelApi.sink;
          if (eventSink != null) {
            eventSink.error("MOBILE_SCANNER_BARCODE_ERROR", message, null);
          }
          return;
        }
      case 27:
        {
          Future future = (ThreadFuture) this.target;
          FailureCallback failureCallback = (FailureCallback) this.argument;
          try {
            // get() blocks this thread until the future completes. A normal result is ignored. Any
            // exception, such as a wrapped failure or an interrupt, is reported only through
            // onFailure.
            future.get();
          } catch (Exception e) {
            failureCallback.onFailure();
          }
          return;
        }
      case 28:
        {
          ScannerHandler scannerHandler = (ScannerHandler) this.target;
          List barcodes = (List) this.argument;
          // Kind 28 answers the scanner's pending result once, with a map whose name is barcode
          // and whose data is the list, and then clears it. A later task finds null and sends
          // nothing.
          PluginResult pluginResult = scannerHandler.pendingResult;
          if (pluginResult != null) {
            pluginResult.success(MapUtils.mapOf(new KeyValue("name", "barcode"), new KeyValue("data", barcodes)));
          }
          scannerHandler.pendingResult = null;
          return;
        }
      default:
        {
          ScannerHandler scannerHandler = (ScannerHandler) this.target;
          String message = (String) this.argument;
          // The default case answers and clears the pending result in the same way, but as an
          // error under MOBILE_SCANNER_BARCODE_ERROR. Kind 26 uses the same code on the event
          // channel.
          PluginResult pluginResult = scannerHandler.pendingResult;
          if (pluginResult != null) {
            pluginResult.error("MOBILE_SCANNER_BARCODE_ERROR", message, null);
          }
          scannerHandler.pendingResult = null;
          return;
        }
    }
  }

  /**
   * Builds a kind 24 task from a player and a snapshot. When run, the task stores the snapshot on
   * the player and sends event 1017.
   */
  public DispatchTask(PlayerApi playerApi, PlaybackSnapshot playbackSnapshot, ActionLock actionLock) {
    this.kind = 24;
    this.target = playerApi;
    this.argument = playbackSnapshot;
  }
}
