package I5;

/** Stand-in for a library's precondition checks. */
public final class L4_2 {
    public static void q(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void e(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
