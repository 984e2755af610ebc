package M7;

/** Stand-in for a camera plug-in part that DispatchTask reaches; only what it reads. */
public class ExposureLockState {
}
