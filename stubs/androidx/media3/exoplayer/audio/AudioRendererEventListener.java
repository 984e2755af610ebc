package androidx.media3.exoplayer.audio;

/** Stand-in for a media3 player part that DispatchTask reaches; only what it reads. */
import androidx.media3.exoplayer.CodecParameters;

public class AudioRendererEventListener {
    public Object received;

    public void l(CodecParameters codecParameters) {
        received = codecParameters;
    }

    public void h(String decoderName) {
        received = decoderName;
    }

    public static class EventDispatcher {
        public AudioRendererEventListener b;
    }
}
