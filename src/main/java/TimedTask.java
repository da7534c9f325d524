/**
 * Work to be run at a time (System.nanoTime scale), known by a key: a later task with the same key
 * replaces a pending one.
 */
public class TimedTask implements Action {

    private final long time;
    private final String key;

    public TimedTask(long timeNanos, String key) {
        this.time = timeNanos;
        this.key = key;
    }

    public long getTime() {
        return time;
    }

    public String getKey() {
        return key;
    }

    /** The work to do when the task falls due; subclasses give it. */
    public void execute() {
    }
}
