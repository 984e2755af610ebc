package tasks;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
public class ResultSource {
    public Object result;

    public Object getResult() {
        return result;
    }
}
