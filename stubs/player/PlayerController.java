package player;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
public class PlayerController {
    public final PlayerSettings settings = new PlayerSettings();
    public Object pending;
    public int state;
    public PlayerState playerState;
    public PlaylistSnapshot playlist;
    public SeekState pendingSeek;
    public Object sink;
    public PlaylistSnapshot seekPlaylist;
    public long seekPosition;
    public boolean finished;

    public void applySeek(PlaylistSnapshot playlist, PlayerState playerState, Object sink, long position) {
        seekPlaylist = playlist;
        seekPosition = position;
    }

    public static void finish(PlayerController controller) {
        controller.finished = true;
    }
}
