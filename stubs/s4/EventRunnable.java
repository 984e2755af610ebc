package s4;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
public class EventRunnable {
    public final int kind;

    public EventRunnable(int kind) {
        this.kind = kind;
    }
}
