package player;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
import androidx.media3.common.MediaItem;

public class MediaItemWrapper {
    public final MediaItem item;

    public MediaItemWrapper(MediaItemHolder holder) {
        item = holder.item;
    }

    public MediaItemHolder toHolder() {
        MediaItemHolder holder = new MediaItemHolder();
        holder.item = item;
        return holder;
    }
}
