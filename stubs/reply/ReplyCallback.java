package reply;

/** Stand-in for a Pigeon reply handler that DispatchTask builds. */
import d4.c_2;

public class ReplyCallback {
    public final String channelName;

    public ReplyCallback(c_2 codec, String channelName, int kind) {
        this.channelName = channelName;
    }
}
