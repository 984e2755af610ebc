package state;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
public class StateChange {
    public Object value;
}
