package F7;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Flutter engine's event sink: the Dart side's end keeps each event it receives. */
public class h_2 {
    /**
     * Lacks endOfStream, which Flutter's EventSink has.
     */
    public final List<Object> events = new ArrayList<>();

    public void success(Object event) {
        events.add(event);
    }

    public void error(String errorCode, String errorMessage, Object errorDetails) {
        events.add(errorCode + ": " + errorMessage);
    }
}
