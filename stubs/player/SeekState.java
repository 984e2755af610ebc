package player;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
public class SeekState {
    public long position;
    public int index;
}
