package androidx.media3.common.util;

/** Stand-in for a media3 player part that DispatchTask reaches; only what it reads. */
public interface Consumer<T> {
    void accept(T value);
}
