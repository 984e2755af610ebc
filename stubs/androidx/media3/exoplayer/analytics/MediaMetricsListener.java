package androidx.media3.exoplayer.analytics;

/** Stand-in for a media3 player part that DispatchTask reaches; only what it reads. */
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;

public class MediaMetricsListener {
    public final Session d = new Session();

    /** The playback session: it keeps the last report it receives. */
    public static class Session {
        public Object reported;

        public void reportPlaybackMetrics(PlaybackMetrics metrics) {
            // Only the last report is kept; platform PlaybackSession forwards each.
            reported = metrics;
        }

        public void reportPlaybackStateEvent(PlaybackStateEvent event) {
            reported = event;
        }
    }
}
