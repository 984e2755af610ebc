package k3;

import android.net.Uri;
import android.provider.MediaStore;

/** Stand-in for an Android helper: the Downloads collection of the shared MediaStore. */
public final class Downloads {
    public static Uri getContentUri() {
        return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    }
}
