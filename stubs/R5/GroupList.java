package R5;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
import java.util.ArrayList;

public class GroupList extends ArrayList<Object> {
}
