import java.util.Hashtable;

/**
 * The handlers that element attributes name: one shared instance per name.
 */
public class HandlerRegistry {

    private static final Hashtable handlers = new Hashtable();

    public static void register(String name, NameChangeListener handler) {
        handlers.put(name, handler);
    }

    /** The handler of that name, or null. */
    public static NameChangeListener lookup(String name) {
        return (NameChangeListener)handlers.get(name);
    }
}
