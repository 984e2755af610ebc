package r4;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
import s4.AnalyticsDispatcher;

public class v_2 {
    public final ListenerSet eventListeners = new ListenerSet();
    public final AnalyticsDispatcher analyticsDispatcher = new AnalyticsDispatcher();
    public PlaybackSnapshot snapshot;

    /** Keeps the last event it sends. */
    public static class ListenerSet {
        public int eventId;
        public Object event;

        public void sendEvent(int eventId, Object event) {
            this.eventId = eventId;
            this.event = event;
        }
    }
}
