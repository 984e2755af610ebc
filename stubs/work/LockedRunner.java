package work;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
public class LockedRunner {
    public boolean finished;

    public void finish() {
        finished = true;
    }
}
