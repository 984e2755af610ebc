package d4;

/** Stand-in for a Flutter message codec that DispatchTask builds. */
public class c_2 {
    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }
}
