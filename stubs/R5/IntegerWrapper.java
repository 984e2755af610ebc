package R5;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
public class IntegerWrapper {
    public final Integer value;

    public IntegerWrapper(Integer value) {
        this.value = value;
    }
}
