package player;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
import R5.IntegerWrapper;

import java.util.ArrayList;
import java.util.List;

public class TrackGroupBuilder {
    public final IntegerWrapper kind;
    public final List<Object> items = new ArrayList<>();

    public TrackGroupBuilder(IntegerWrapper kind) {
        this.kind = kind;
    }
}
