package api;

/** Stand-in for a camera plug-in part that DispatchTask reaches; only what it reads. */
public class ErrorInfo {
    public Object suffix;
    public Object channel;
}
