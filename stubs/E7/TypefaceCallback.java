package E7;

/** Stand-in for a Flutter embedding part that DispatchTask reaches; only what it reads. */
import android.graphics.Typeface;

public interface TypefaceCallback {
    void apply(Typeface typeface);
}
