package R5;

/** Stand-in for a library's immutable list: d is its size. */
import java.util.ArrayList;
import java.util.Collection;

public class K0_2 extends ArrayList<Object> {
    public final int d;

    public K0_2(Collection<?> items) {
        super(items);
        d = items.size();
    }
}
