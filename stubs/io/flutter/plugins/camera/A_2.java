package io.flutter.plugins.camera;

/** Stand-in for a camera plug-in part that DispatchTask reaches; only what it reads. */
public class A_2 {
    public static final A_2 d = new A_2();
}
