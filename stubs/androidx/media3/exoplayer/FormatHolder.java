package androidx.media3.exoplayer;

/** Stand-in for a media3 player part that DispatchTask reaches; only what it reads. */
public class FormatHolder {
    public Object format;
}
