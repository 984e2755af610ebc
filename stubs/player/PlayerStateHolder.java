package player;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
import androidx.lifecycle.W_2;

import work.PigeonHolder;

public class PlayerStateHolder {
    public PigeonHolder pigeon;
    public W_2 pair;
}
