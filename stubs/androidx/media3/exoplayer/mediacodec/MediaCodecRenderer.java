package androidx.media3.exoplayer.mediacodec;

/** Stand-in for a media3 player part that DispatchTask reaches; only what it reads. */
import androidx.media3.exoplayer.FormatHolder;

import java.util.concurrent.atomic.AtomicReference;

public class MediaCodecRenderer {
    public final AtomicReference<Object> N0 = new AtomicReference<>();
    public Object H0;

    /** Reads the format that the holder carries. */
    public Object S(FormatHolder formatHolder, Object buffer, int readFlags) {
        return formatHolder.format;
    }
}
