package preview;

/** Stand-in for a camera plug-in part that DispatchTask reaches; only what it reads. */
import android.util.Size;

public class PreviewSize {
    public Size size;
}
