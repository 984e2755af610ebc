package androidx.media3.common;

/** Stand-in for a media3 player part that DispatchTask reaches; only what it reads. */
public class MediaItem {
    public final ClippingConfiguration e;

    public MediaItem(ClippingConfiguration e) {
        this.e = e;
    }

    public Builder a() {
        Builder builder = new Builder();
        builder.d = e.a();
        return builder;
    }

    public static class Builder {
        public ClippingConfiguration.Builder d;

        public MediaItem a() {
            return new MediaItem(new ClippingConfiguration(d));
        }
    }

    /** a is the start in ms, b the start in us, d the end in us. */
    public static class ClippingConfiguration {
        public final long a;
        public final long b;
        public final long d;

        public ClippingConfiguration(Builder builder) {
            a = builder.a;
            b = builder.b;
            d = builder.d;
        }

        /**
         * Only the three positions are copied; media3's ClippingConfiguration also keeps
         * relativeToLiveWindow, relativeToDefaultPosition and startsAtKeyFrame flags.
         */
        public Builder a() {
            Builder builder = new Builder();
            builder.a = a;
            builder.b = b;
            builder.d = d;
            return builder;
        }

        public static class Builder {
            public long a;
            public long b;
            public long d;
        }
    }
}
