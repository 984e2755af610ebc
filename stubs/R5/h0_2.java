package R5;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
public final class h0_2 {
    public static final int c = 0;
}
