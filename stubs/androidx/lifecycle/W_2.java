package androidx.lifecycle;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
public class W_2 {
    public Object b;
    public Object c;
    public Object d;
}
