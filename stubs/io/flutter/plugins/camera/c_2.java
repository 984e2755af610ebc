package io.flutter.plugins.camera;

/** Stand-in for a camera plug-in part that DispatchTask reaches; only what it reads. */
public class c_2 {
    public i_2 b;
}
