import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Hands each incoming message, on the Swing thread, to the handlers registered for its type, in
 * turn, until one of them has handled it. Handlers may register or unregister during delivery.
 */
public class MessageDispatcher {

    /** type -> Vector of MessageHandler */
    private final Hashtable handlers = new Hashtable();

    public synchronized void register(Object[] types, MessageHandler handler) {
        for (int i = 0; i < types.length; i++) {
            Vector v = (Vector)handlers.get(types[i]);
            if (v == null)
                handlers.put(types[i], v = new Vector());
            if (!v.contains(handler))
                v.addElement(handler);
        }
    }

    public synchronized void unregister(Object[] types, MessageHandler handler) {
        for (int i = 0; i < types.length; i++) {
            Vector v = (Vector)handlers.get(types[i]);
            if (v != null)
                v.removeElement(handler);
        }
    }

    /** Called by the server side for each reply; the message is handled later on the Swing thread. */
    public void dispatch(final Message msg) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                deliver(msg);
            }
        });
    }

    private void deliver(Message msg) {
        Vector v;
        synchronized (this) {
            v = (Vector)handlers.get(msg.getType());
            if (v == null)
                return;
            v = (Vector)v.clone();
        }
        for (int i = 0; i < v.size(); i++) {
            MessageHandler h = (MessageHandler)v.elementAt(i);
            // A handler unregistered by an earlier one during this delivery is skipped.
            if (isRegistered(msg.getType(), h) && h.handleMessage(msg))
                return;
        }
    }

    private synchronized boolean isRegistered(Object type, MessageHandler h) {
        Vector v = (Vector)handlers.get(type);
        return v != null && v.contains(h);
    }
}
