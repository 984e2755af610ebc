package player;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
import java.util.List;

/** A copy commits its groups back to the snapshot it was copied from. */
public class PlaylistSnapshot {
    public Object groups;
    public PlaylistSnapshot source;

    public PlaylistSnapshot copy() {
        PlaylistSnapshot copy = new PlaylistSnapshot();
        copy.groups = groups;
        copy.source = this;
        return copy;
    }

    public void setGroups(List<?> groups) {
        this.groups = groups;
    }

    public void commit() {
        source.groups = groups;
    }
}
