package player;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
import R5.K0_2;

public class TrackGroupHolder {
    public final K0_2 group;

    public TrackGroupHolder(K0_2 group) {
        this.group = group;
    }

    public TrackGroupHolder(TrackGroupBuilder builder) {
        this(new K0_2(builder.items));
    }
}
