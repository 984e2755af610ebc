package player;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
public class PlayerState {
    public int state;
}
