package s4;

/** Stand-in for a media3 analytics event time: the timeline it was taken on. */
import timeline.TimelineHolder;

public class a_2 {
    public final TimelineHolder timeline;

    public a_2(TimelineHolder timeline) {
        this.timeline = timeline;
    }
}
