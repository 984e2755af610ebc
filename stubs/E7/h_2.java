package E7;

/** Stand-in for the Flutter embedding's device orientation. */
public enum h_2 {
    PORTRAIT_UP,
    PORTRAIT_DOWN,
    LANDSCAPE_LEFT,
    LANDSCAPE_RIGHT
}
