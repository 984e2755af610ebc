package r4;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
public class PlayerHolder {
    public v_2 player;
}
