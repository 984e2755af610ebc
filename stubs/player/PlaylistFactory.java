package player;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
public final class PlaylistFactory {
    public static PlaylistSnapshot create(PlaylistSnapshot playlist, long positionUs, long endUs, int index,
            boolean resetPosition, boolean resetState) {
        return playlist.copy();
    }
}
