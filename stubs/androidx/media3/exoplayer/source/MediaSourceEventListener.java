package androidx.media3.exoplayer.source;

/** Stand-in for a media3 player part that DispatchTask reaches; only what it reads. */
public interface MediaSourceEventListener {
}
