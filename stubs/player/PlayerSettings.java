package player;

/** Stand-in for a video player plug-in part that DispatchTask reaches; only what it reads. */
import java.util.ArrayList;
import java.util.List;

public class PlayerSettings {
    public final List<Object> tracks = new ArrayList<>();
    public String title;
    public String subtitle;
    public int status;
}
