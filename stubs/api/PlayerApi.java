package api;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
public class PlayerApi {
    public Object playerHolder;
}
