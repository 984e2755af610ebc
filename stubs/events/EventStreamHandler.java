package events;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
import F7.h_2;

public class EventStreamHandler {
    public h_2 sink;
}
