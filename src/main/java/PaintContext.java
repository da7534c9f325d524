import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The drawing state of one frame, handed to every widget: graphics, opacity, mouse, cursor, a
 * cache shared between frames, and numbered snapshots of transform, clip and opacity.
 */
public class PaintContext {

    private final Graphics2D g;
    private final SceneView.ImageTracker tracker;
    private final int mouseX, mouseY;
    private final boolean mousePressed;
    private final long frameTime;
    private Map cache;
    /** The values set in this frame: the cache of the next frame. */
    private final Map next = new HashMap();
    private final boolean offscreen;
    private float alpha = 1f;
    private Cursor cursor;
    private boolean repaint;
    private final Map saved = new Hashtable();

    public PaintContext(Graphics2D g, SceneView.ImageTracker tracker, int mouseX, int mouseY,
            boolean mousePressed, long frameTime, Map cache, boolean offscreen) {
        this.g = g;
        this.tracker = tracker;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.mousePressed = mousePressed;
        this.frameTime = frameTime;
        this.cache = cache;
        this.offscreen = offscreen;
    }

    public Graphics2D getGraphics() {
        return g;
    }

    public AffineTransform getTransform() {
        return g.getTransform();
    }

    public float getAlpha() {
        return alpha;
    }

    /** Sets the opacity of later drawing. */
    public void setAlpha(float alpha) {
        this.alpha = Math.max(0f, Math.min(1f, alpha));
        Composite c = g.getComposite();
        int rule = c instanceof AlphaComposite ? ((AlphaComposite)c).getRule() : AlphaComposite.SRC_OVER;
        g.setComposite(AlphaComposite.getInstance(rule, this.alpha));
    }

    /** True while the mouse is over the scene. */
    public boolean hasMouse() {
        return mouseX != Integer.MIN_VALUE && mouseY != Integer.MIN_VALUE;
    }

    public int getMouseX() {
        return mouseX;
    }

    public int getMouseY() {
        return mouseY;
    }

    public boolean isMouseDown() {
        return mousePressed;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /** Records the image as drawn in this frame and returns the observer to draw it with. */
    public ImageObserver getObserver(CachedImage image) {
        if (tracker != null && image != null)
            tracker.track(image.getImage());
        return tracker;
    }

    /**
     * Sets a value the widgets read in the next frame; a value not set again in a frame is gone
     * the frame after. So the last widget of a frame to set a key owns it in the next one.
     */
    public void setProperty(String key, Object value) {
        if (value == null)
            next.remove(key);
        else
            next.put(key, value);
    }

    /** The value set in the previous frame. */
    public Object getProperty(String key) {
        return cache == null ? null : cache.get(key);
    }

    /** Marks a key as active for the other widgets. */
    public void setActive(String key) {
        setProperty(key, Boolean.TRUE);
    }

    public boolean isActive(String key) {
        return Boolean.TRUE.equals(getProperty(key));
    }

    /** True when the values set in this frame differ from the previous frame's. */
    public boolean isCacheChanged() {
        return !next.equals(cache == null ? new HashMap() : cache);
    }

    /** The values set in this frame, for the next one. */
    public Map getCache() {
        return next;
    }

    public void clip(Shape s) {
        g.clip(s);
    }

    public void setClipBounds(Rectangle r) {
        g.setClip(r);
    }

    public void requestRepaint() {
        repaint = true;
    }

    public boolean needsRepaint() {
        return repaint;
    }

    /** Saves transform, clip and opacity under a level. */
    public void save(int level) {
        saved.put(Integer.valueOf(level), new Object[] { g.getTransform(), g.getClip(), Float.valueOf(alpha) });
    }

    /** Restores what was saved under a level. */
    public void restore(int level) {
        Object[] s = (Object[])saved.get(Integer.valueOf(level));
        if (s == null)
            return;
        g.setTransform((AffineTransform)s[0]);
        g.setClip((Shape)s[1]);
        setAlpha(((Float)s[2]).floatValue());
    }

    public void scale(float sx, float sy) {
        g.scale(sx, sy);
    }

    public void dispose() {
        saved.clear();
    }
}
