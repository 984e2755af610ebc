package orientation;

/** Stand-in for a camera plug-in part that DispatchTask reaches; only what it reads. */
public class OrientationSource {
    public Object channel;
}
