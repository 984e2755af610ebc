package player;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
import android.graphics.Bitmap;

public class PlayerCallbacks {
    public Bitmap bitmap;

    public void onBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
