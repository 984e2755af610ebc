package locks;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
public class ActionLock {
}
