package io.flutter.plugins.camera;

/** Stand-in for a camera plug-in part that DispatchTask reaches; only what it reads. */
public class w_2 {
    public Object value;

    public void success(Object result) {
        value = result;
    }
}
