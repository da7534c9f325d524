/**
 * Callback with a single no-argument method, execute, returning nothing.
 */
public interface Action {
    public void execute();
}
