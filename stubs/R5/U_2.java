package R5;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
public class U_2 {
    public final K0_2 group;

    public U_2(K0_2 group) {
        this.group = group;
    }

    public K0_2 g() {
        return group;
    }
}
