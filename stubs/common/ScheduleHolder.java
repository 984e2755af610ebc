package common;

/** Stand-in for a library part that DispatchTask reaches; only what it reads. */
public class ScheduleHolder {
}
