package s4;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
import timeline.TimelineHolder;

/** Keeps the last event it sends. */
public class AnalyticsDispatcher {
    public final State state = new State();
    public a_2 eventTime;
    public int eventId;
    public Object event;

    public a_2 generateEventTime(TimelineHolder timeline) {
        return new a_2(timeline);
    }

    public a_2 generateCurrentEventTime() {
        return generateEventTime((TimelineHolder) state.current);
    }

    public void sendEvent(a_2 eventTime, int eventId, Object event) {
        this.eventTime = eventTime;
        this.eventId = eventId;
        this.event = event;
    }

    public static class State {
        public Object current;
    }
}
