package futures;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ThreadFuture<V> extends FutureTask<V> {
    public ThreadFuture(Callable<V> callable) {
        super(callable);
    }
}
