package androidx.media3.common.util;

/** Stand-in for a media3 player part that DispatchTask reaches; only what it reads. */
public final class Util {
    /** Microseconds to milliseconds. */
    public static long Q(long timeUs) {
        // No TIME_UNSET pass-through, unlike media3's usToMs.
        return timeUs / 1000;
    }

    /** Milliseconds to microseconds. */
    public static long g0(long timeMs) {
        return timeMs * 1000;
    }
}
