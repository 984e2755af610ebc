package tasks;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
public final class ThreadConstants {
    public static final int ID = 0;
}
