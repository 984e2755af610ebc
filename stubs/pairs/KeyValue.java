package pairs;

/** Stand-in for a barcode scanner plug-in part that DispatchTask reaches; only what it reads. */
public class KeyValue {
    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
