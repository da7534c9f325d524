/**
 * The program's session: it loads images by name, paces repaints, runs timed tasks, and exchanges
 * records with the server (records go out with send, replies come in through the dispatcher).
 */
public interface ResourceLoader {

    /** The image of that name, or a blank placeholder when there is none; never null. */
    public CachedImage loadImage(String name);

    /** Asks for the next frame of the view, paced by the time the last frame took (ms). */
    public void scheduleRepaint(SceneView view, float lastFrameMillis);

    public void logError(String message, Throwable error, Object context);

    /** Records the key of the latest interaction; outgoing records carry it, replies must match it. */
    public void setActiveKey(String key);

    public String getActiveKey();

    /** Runs the task once its time has come; a pending task with the same key is replaced. */
    public void schedule(TimedTask task);

    public RecordFactory getRecordFactory();

    /** Hands the record to the server. */
    public void send(DataRecord record);

    public MessageDispatcher getDispatcher();
}
