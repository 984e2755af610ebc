package selection;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
import java.util.ArrayList;
import java.util.List;

public class Selection {
    public final List<Object> items = new ArrayList<>();
}
