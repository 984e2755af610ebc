package scanner;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
import locks.SyncLock;

import s4.a_2;

public class ScannerCallback {
    public final a_2 eventTime;
    public final SyncLock lock;

    public ScannerCallback(a_2 eventTime, SyncLock lock, int kind) {
        this.eventTime = eventTime;
        this.lock = lock;
    }
}
