package common;

/** Stand-in for a camera plug-in part that DispatchTask reaches; only what it reads. */
import androidx.lifecycle.W_2;

import L7.AutoFocusState;

import M7.ExposureLockState;

/** The preview values sent to Dart when run; sending them lies outside the stand-in. */
public class PreviewRunnable implements Runnable {
    public final W_2 handler;
    public final Integer width;
    public final Integer height;
    public final Boolean exposurePointSupported;
    public final Boolean focusPointSupported;
    public final ExposureLockState exposureLockState;
    public final AutoFocusState autoFocusState;

    public PreviewRunnable(W_2 handler, Integer width, Integer height, Boolean exposurePointSupported,
            Boolean focusPointSupported, ExposureLockState exposureLockState, AutoFocusState autoFocusState) {
        this.handler = handler;
        this.width = width;
        this.height = height;
        this.exposurePointSupported = exposurePointSupported;
        this.focusPointSupported = focusPointSupported;
        this.exposureLockState = exposureLockState;
        this.autoFocusState = autoFocusState;
    }

    @Override
    public void run() {
    }
}
