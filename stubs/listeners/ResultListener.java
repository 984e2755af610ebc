package listeners;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
public interface ResultListener {
    void onResult(Object result);
}
