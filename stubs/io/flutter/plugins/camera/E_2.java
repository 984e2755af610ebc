package io.flutter.plugins.camera;

/** Stand-in for a camera plug-in part that DispatchTask reaches; only what it reads. */
public enum E_2 {
    PORTRAIT_UP,
    PORTRAIT_DOWN,
    LANDSCAPE_LEFT,
    LANDSCAPE_RIGHT
}
