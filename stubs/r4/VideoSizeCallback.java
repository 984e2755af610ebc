package r4;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
import video.VideoSizeInfo;

public class VideoSizeCallback {
    public final VideoSizeInfo videoSizeInfo;

    public VideoSizeCallback(VideoSizeInfo videoSizeInfo) {
        this.videoSizeInfo = videoSizeInfo;
    }
}
