package player;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
public class SourceHolder {
    public final PostHandler handler = new PostHandler();
    public MediaPeriodRequest received;

    public static class PostHandler {
        public void post(int what, Runnable runnable) {
            runnable.run();
        }
    }
}
