package api;

/** Stand-in for a Pigeon channel that DispatchTask sends on: messages go to the Dart side. */
import F7.BinaryChannel;

import io.flutter.plugins.camera.A_2;

import reply.ReplyCallback;

public class ChannelApi {
    public final BinaryChannel channel;
    public final String name;

    public ChannelApi(BinaryChannel channel, String name, A_2 codec, Object taskQueue, int kind) {
        this.channel = channel;
        this.name = name;
    }

    public void send(Object message, ReplyCallback reply) {
        // Codec unused, reply never called, unlike BasicMessageChannel.
        channel.send(name, message);
    }
}
