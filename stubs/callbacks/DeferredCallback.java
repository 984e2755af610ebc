package callbacks;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
import player.MediaPeriodRequest;
import player.SourceHolder;

/** Hands the request to its source when run. */
public class DeferredCallback implements Runnable {
    public final SourceHolder sourceHolder;
    public final MediaPeriodRequest request;

    public DeferredCallback(SourceHolder sourceHolder, MediaPeriodRequest request) {
        this.sourceHolder = sourceHolder;
        this.request = request;
    }

    @Override
    public void run() {
        sourceHolder.received = request;
    }
}
