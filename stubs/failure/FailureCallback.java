package failure;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
public interface FailureCallback {
    void onFailure();
}
