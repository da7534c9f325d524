import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * The program's ResourceLoader: images from the image folder, paced repaints, timed tasks run on the
 * Swing thread, and the link to the server.
 * <p>
 * Joining a server: {@link #setServer(MessageHandler)} gives the side that receives every record
 * passed to {@link #send(DataRecord)} (its handleMessage is called on the sender's thread). The
 * server answers by handing its replies to {@code getDispatcher().dispatch(Message)}, which gives
 * them to the registered handlers on the Swing thread.
 * <p>
 * Also holds the static helpers the widgets use.
 */
public class DefaultImages implements ResourceLoader {

    /** Blank placeholder for images that are missing. */
    public static final CachedImage fallback = new CachedImage(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

    public static long paintCount;
    public static long totalPaintTime;
    public static long maxPaintTime;
    public static boolean showStats;

    /** Frame period the repaints are paced to, in ms. */
    private static final int FRAME_MILLIS = 40;

    private static final Timer timer = new Timer(true);

    private final File imageFolder;
    private final Hashtable images = new Hashtable();
    /** key -> the TimedTask pending under it */
    private final Hashtable pending = new Hashtable();
    private final RecordFactory recordFactory = new RecordFactory();
    private final MessageDispatcher dispatcher = new MessageDispatcher();
    private MessageHandler server;
    /** Key of the latest interaction; empty until the first one, so records can carry it. */
    private String activeKey = "";

    /** Images are read from the folder images/ under the working directory. */
    public DefaultImages() {
        this(new File("images"));
    }

    public DefaultImages(File imageFolder) {
        this.imageFolder = imageFolder;
    }

    /** The side that receives the records sent; see the class comment. */
    public void setServer(MessageHandler server) {
        this.server = server;
    }

    // ---------------------------------------------------------------- ResourceLoader

    public synchronized CachedImage loadImage(String name) {
        CachedImage img = (CachedImage)images.get(name);
        if (img == null) {
            BufferedImage bi = null;
            try {
                File f = new File(imageFolder, name);
                if (f.isFile())
                    bi = ImageIO.read(f);
            } catch (IOException e) {
                logError(name, e, this);
            }
            img = bi == null ? fallback : new CachedImage(bi);
            images.put(name, img);
        }
        return img;
    }

    public void scheduleRepaint(SceneView view, float lastFrameMillis) {
        // A frame that took the whole period is followed at once; otherwise at the next tick.
        if (lastFrameMillis >= FRAME_MILLIS)
            view.repaint();
        else
            RepaintQueue.instance.schedule(view);
    }

    public void logError(String message, Throwable error, Object context) {
        System.err.println(message + (context == null ? "" : " " + context));
        if (error != null)
            error.printStackTrace();
    }

    public void setActiveKey(String key) {
        this.activeKey = key;
    }

    public String getActiveKey() {
        return activeKey;
    }

    public void schedule(final TimedTask task) {
        final String key = task.getKey();
        pending.put(key, task);
        long delay = Math.max(0, (task.getTime() - now()) / 1000000L);
        timer.schedule(new TimerTask() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        runTask(key, task);
                    }
                });
            }
        }, delay);
    }

    /** Runs the task unless a later one replaced it. */
    private void runTask(String key, TimedTask task) {
        synchronized (pending) {
            if (pending.get(key) != task)
                return;
            pending.remove(key);
        }
        task.execute();
    }

    public RecordFactory getRecordFactory() {
        return recordFactory;
    }

    public void send(DataRecord record) {
        if (server != null)
            server.handleMessage(record);
    }

    public MessageDispatcher getDispatcher() {
        return dispatcher;
    }

    // ---------------------------------------------------------------- static helpers

    /** The time in nanoseconds, on the System.nanoTime scale. */
    public static long now() {
        return System.nanoTime();
    }

    /** Splits at each separator; a string without it gives one element. */
    public static String[] split(String s, char sep) {
        Vector v = new Vector();
        int start = 0;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
            v.addElement(s.substring(start, i));
            start = i + 1;
        }
        v.addElement(s.substring(start));
        return (String[])v.toArray(new String[v.size()]);
    }

    public static boolean isBlank(String s) {
        return s.length() == 0;
    }

    /** A colour from hex digits (RRGGBB, optional leading #). */
    public static Color parseColor(String s) {
        s = s.trim();
        if (s.startsWith("#"))
            s = s.substring(1);
        return new Color(Integer.parseInt(s, 16));
    }

    /** The window the component is in, or null. */
    public static Container getParentFrame(Component c) {
        return SwingUtilities.getWindowAncestor(c);
    }

    public static FontFactory getFontFactory(String fontName) {
        return new FontFactory(fontName);
    }

    public static boolean isAntialiased(Graphics2D g) {
        return g.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON;
    }

    public static void setAntialiased(Graphics2D g, boolean on) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /**
     * Repaints the scenes queued with schedule at the next frame tick, so a blinking caret keeps
     * being drawn.
     */
    public static class RepaintQueue {

        public static final RepaintQueue instance = new RepaintQueue();

        private final Vector views = new Vector();

        public void schedule(SceneView view) {
            synchronized (views) {
                if (view == null || views.contains(view))
                    return;
                views.addElement(view);
            }
            timer.schedule(new TimerTask() {
                public void run() {
                    Object[] v;
                    synchronized (views) {
                        v = views.toArray();
                        views.removeAllElements();
                    }
                    for (int i = 0; i < v.length; i++)
                        ((SceneView)v[i]).repaint();
                }
            }, FRAME_MILLIS);
        }
    }
}
