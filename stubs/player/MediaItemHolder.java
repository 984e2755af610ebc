package player;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
import androidx.media3.common.MediaItem;

public class MediaItemHolder {
    public MediaItem item;
}
