package maps;

/** Stand-in for a barcode scanner plug-in part that DispatchTask reaches; only what it reads. */
import pairs.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    public static Map<String, Object> mapOf(KeyValue... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
