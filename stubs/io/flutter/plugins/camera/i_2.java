package io.flutter.plugins.camera;

/** Stand-in for a camera plug-in part that DispatchTask reaches; only what it reads. */
import androidx.lifecycle.W_2;

import java.util.HashMap;
import java.util.Map;

public class i_2 {
    public W_2 Z;
    public final Features a = new Features();

    /** The camera features by name; b() holds the exposure-point and c() the focus-point feature. */
    public static class Features {
        public final Map<String, Object> a = new HashMap<>();
        public Node exposurePoint;
        public Node focusPoint;

        public Node b() {
            return exposurePoint;
        }

        public Node c() {
            return focusPoint;
        }
    }

    /** One step of the walk to the camera characteristics. */
    public static class Node {
        public Node a;
        public Object b;
    }
}
