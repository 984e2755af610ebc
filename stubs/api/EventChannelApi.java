package api;

/** Stand-in for a barcode scanner plug-in part that DispatchTask reaches; only what it reads. */
public class EventChannelApi {
    public Object sink;
}
