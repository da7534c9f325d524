import java.util.Hashtable;
import java.util.Map;

/**
 * Base of the handlers bound to a widget by name: onNameChange(widget, params) binds the handler,
 * with its parameters written key=value&amp;key=value.
 */
public abstract class FilterParserBase implements NameChangeListener {

    /** The parameters as a Map of String keys to String values, both trimmed. */
    public static Map parseParams(String s) {
        Hashtable m = new Hashtable();
        String[] pairs = s.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0)
                m.put(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
        }
        return m;
    }
}
