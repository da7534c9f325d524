import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.ChangeListener;

/**
 * An element of a {@link SceneView}: painted in its layer by depth, placed by its centre
 * {@link Location}, animated by key frames, and reached by mouse, key and focus events.
 */
public abstract class Widget implements ChildContainer, Comparable {

    private final int depth;
    private final String name;
    private String group;
    private SceneView scene;
    private Cursor cursor;
    private ItemActionListener actionListener;
    protected ChangeListener changeListener;

    /** Current state: centre, scale, rotation and alpha (0..255). */
    private float x, y, scaleX = 1f, scaleY = 1f, rotation, alpha = 255f;
    /** The running move: where it started, where it goes and when it started (ms). */
    private float fromX, fromY, fromScaleX, fromScaleY, fromRotation, fromAlpha;
    private Location target;
    private long targetStart;
    /** Key frames queued by addEffect, run one after another. */
    private final Vector effects = new Vector();
    private boolean expired;
    private Point2D dragOrigin;
    private Shape clipArea;

    public Widget(int depth) {
        this(depth, null);
    }

    public Widget(int depth, String name) {
        this.depth = depth;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The depth given to the constructor: lower depths paint first. */
    public int getDepth() {
        return depth;
    }

    public int compareTo(Object o) {
        return Integer.compare(depth, ((Widget)o).depth);
    }

    public abstract int getWidth();

    public abstract int getHeight();

    // ---------------------------------------------------------------- scene and group

    public SceneView getSceneView() {
        return scene;
    }

    /** Called by the scene with itself when the widget is added, with null when removed. */
    public void setScene(SceneView scene) {
        this.scene = scene;
    }

    /** Shows this widget on the given scene, or removes it from its scene when null. */
    public void attachTo(SceneView scene) {
        if (scene != null)
            scene.addTop(this);
        else if (this.scene != null)
            this.scene.removeElement(this);
    }

    public void onAdded() {
    }

    public void onRemoved() {
    }

    public boolean isTopLayer() {
        return false;
    }

    /** The name of the widget this one is drawn relative to, or null. */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /** The popup shown while the mouse is over this widget, or null. */
    public Widget getPopup() {
        return null;
    }

    // ---------------------------------------------------------------- motion

    /** The current centre. */
    public Location getLocation() {
        advance();
        return new Location(Math.round(x), Math.round(y));
    }

    /** Moves the centre (and scale, rotation, alpha where set) to the location over its time. */
    public void setLocation(Location loc) {
        advance();
        start(loc);
        advance();
    }

    /** Queues a key frame that runs after the running one and those queued before. */
    public void addEffect(PaddedShape effect) {
        advance();
        if (target == null)
            start(effect);
        else
            effects.addElement(effect);
        advance();
    }

    /** Stops the running move and drops the queued key frames, keeping the current state. */
    public void stopMotion() {
        advance();
        target = null;
        effects.removeAllElements();
    }

    private void start(Location loc) {
        fromX = x;
        fromY = y;
        fromScaleX = scaleX;
        fromScaleY = scaleY;
        fromRotation = rotation;
        fromAlpha = alpha;
        target = loc;
        targetStart = now();
    }

    /** The clock of the motion in ms: the scene's frame time, so one frame sees one time. */
    private long now() {
        return (scene != null ? scene.getRenderTime() : System.nanoTime()) / 1000000L;
    }

    /** Brings the state up to the current time, finishing frames and starting queued ones. */
    private void advance() {
        while (target != null) {
            long elapsed = now() - targetStart;
            float p = target.time <= 0 ? 1f : Math.min(1f, elapsed / (float)target.time);
            float e = target.getEasing() == null || p >= 1f ? p : target.getEasing().ease(p, elapsed);
            if (target.x != Integer.MAX_VALUE)
                x = fromX + (target.x - fromX) * e;
            if (target.y != Integer.MAX_VALUE)
                y = fromY + (target.y - fromY) * e;
            if (!Float.isNaN(target.scaleX))
                scaleX = fromScaleX + (target.scaleX - fromScaleX) * e;
            if (!Float.isNaN(target.scaleY))
                scaleY = fromScaleY + (target.scaleY - fromScaleY) * e;
            if (!Float.isNaN(target.rotation))
                rotation = fromRotation + (target.rotation - fromRotation) * e;
            if (target.alpha != Integer.MAX_VALUE)
                alpha = fromAlpha + ((target.alpha < 0 ? 255 : target.alpha) - fromAlpha) * e;
            if (p < 1f)
                return;
            if (target.expire)
                expired = true;
            long end = targetStart + Math.max(0, target.time);
            target = null;
            if (!effects.isEmpty()) {
                start((Location)effects.remove(0));
                targetStart = end;
            }
        }
    }

    /**
     * The part of this widget the clip let through when it was last painted, in the scene
     * component's coordinates.
     */
    public Shape getClipArea() {
        return clipArea;
    }

    // ---------------------------------------------------------------- painting

    /**
     * Applies this widget's place, scale, rotation and alpha to the context and, unless it is
     * only the group of the widget being painted, paints it. The caller restores the context.
     */
    public void render(PaintContext pc, boolean grouped) {
        advance();
        Graphics2D g = pc.getGraphics();
        g.transform(localTransform());
        if (!grouped) {
            // The part of this widget the clip lets through, in the scene component's coordinates.
            Rectangle2D area = new Rectangle(0, 0, getWidth(), getHeight());
            if (g.getClip() != null)
                area = area.createIntersection(g.getClip().getBounds2D());
            if (area.isEmpty())
                area = new Rectangle();
            clipArea = sceneTransform().createTransformedShape(area);
        }
        pc.setAlpha(pc.getAlpha() * Math.max(0f, Math.min(255f, alpha)) / 255f);
        if (grouped) {
            // the widgets of a group are placed relative to its centre
            g.translate(getWidth() / 2d, getHeight() / 2d);
            return;
        }
        render(pc);
    }

    /** Paints the widget in local coordinates, the origin at its top-left corner. */
    protected void render(PaintContext pc) {
    }

    /** Runs after a successful paint: shows this widget's cursor while it is hovered. */
    public void finishPaint(PaintContext pc) {
        if (cursor != null && isHovered(pc))
            pc.setCursor(cursor);
    }

    /** True while a move or key frame is still running. */
    public boolean needsRepaint() {
        return target != null;
    }

    /** Asks the scene for a new frame after the content changed. */
    public void update() {
        if (scene != null)
            scene.repaint();
    }

    /** Asks the scene to lay out again after the size changed. */
    public void relayout() {
        update();
    }

    public boolean isShown() {
        return true;
    }

    /** True once a key frame with the expire flag has ended. */
    public boolean isExpired() {
        advance();
        return expired;
    }

    public void reset() {
        stopMotion();
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    // ---------------------------------------------------------------- coordinates and hits

    private AffineTransform localTransform() {
        AffineTransform t = AffineTransform.getTranslateInstance(x, y);
        if (rotation != 0f)
            t.rotate(Math.toRadians(rotation));
        t.scale(scaleX, scaleY);
        t.translate(-getWidth() / 2d, -getHeight() / 2d);
        return t;
    }

    /**
     * The transform from local to the scene component's coordinates, through the group chain and
     * the scene's fit scale (none before the scene has a size), as the scene paints it.
     */
    private AffineTransform sceneTransform() {
        advance();
        AffineTransform t;
        Widget groupWidget = group == null || scene == null ? null : scene.getElement(group);
        if (groupWidget != null && groupWidget != this) {
            t = groupWidget.sceneTransform();
            t.translate(groupWidget.getWidth() / 2d, groupWidget.getHeight() / 2d);
        } else {
            float fit = scene == null ? 0f : scene.computeScale();
            t = fit > 0f ? AffineTransform.getScaleInstance(fit, fit) : new AffineTransform();
        }
        t.concatenate(localTransform());
        return t;
    }

    /** Converts a point of the scene component to local coordinates. */
    public Point2D toLocal(int sx, int sy) {
        try {
            return sceneTransform().inverseTransform(new Point2D.Double(sx, sy), null);
        } catch (NoninvertibleTransformException e) {
            return new Point2D.Double(Double.NaN, Double.NaN);
        }
    }

    public boolean contains(int sx, int sy) {
        return contains(new Point2D.Double(sx, sy));
    }

    /** Tests a point of the scene component against the widget. */
    public boolean contains(Point2D p) {
        return hitTest(toLocal((int)Math.round(p.getX()), (int)Math.round(p.getY())));
    }

    /** Tests a local point; by default against the widget's bounds. */
    protected boolean hitTest(Point2D local) {
        return new Rectangle(0, 0, getWidth(), getHeight()).contains(local);
    }

    public boolean isHovered(PaintContext pc) {
        return pc.hasMouse() && contains(pc.getMouseX(), pc.getMouseY());
    }

    /** Where the last press inside this widget happened, in local coordinates, or null. */
    public Point2D getDragOrigin() {
        return dragOrigin;
    }

    /**
     * Returns a copy of the event in local coordinates with the component as source, or null when
     * the event is outside this widget.
     */
    public <T extends MouseEvent> T translateEvent(Component c, T e) {
        if (!contains(e.getX(), e.getY()))
            return null;
        return retarget(c, e);
    }

    /** Like translateEvent, for events that belong to a press: null without one. */
    public MouseEvent translateEvent(Component c, MouseEvent e, Point2D origin) {
        return origin == null ? null : retarget(c, e);
    }

    private <T extends MouseEvent> T retarget(Component c, T e) {
        Point2D p = toLocal(e.getX(), e.getY());
        int lx = (int)Math.round(p.getX()), ly = (int)Math.round(p.getY());
        MouseEvent m;
        if (e instanceof MouseWheelEvent) {
            MouseWheelEvent w = (MouseWheelEvent)e;
            m = new MouseWheelEvent(c, e.getID(), e.getWhen(), e.getModifiersEx(), lx, ly,
                    e.getClickCount(), e.isPopupTrigger(), w.getScrollType(), w.getScrollAmount(),
                    w.getWheelRotation());
        } else
            m = new MouseEvent(c, e.getID(), e.getWhen(), e.getModifiersEx(), lx, ly,
                    e.getClickCount(), e.isPopupTrigger(), e.getButton());
        return (T)m;
    }

    // ---------------------------------------------------------------- input and focus

    /** Receives the scene's mouse events; hands them to this widget's own listener methods. */
    public void handleMouse(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED)
            dragOrigin = contains(e.getX(), e.getY()) ? toLocal(e.getX(), e.getY()) : null;
        if (e instanceof MouseWheelEvent) {
            if (this instanceof MouseWheelListener)
                ((MouseWheelListener)this).mouseWheelMoved((MouseWheelEvent)e);
        } else if (this instanceof MouseListener && e.getID() != MouseEvent.MOUSE_MOVED
                && e.getID() != MouseEvent.MOUSE_DRAGGED) {
            MouseListener l = (MouseListener)this;
            switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED: l.mousePressed(e); break;
            case MouseEvent.MOUSE_RELEASED: l.mouseReleased(e); break;
            case MouseEvent.MOUSE_CLICKED: l.mouseClicked(e); break;
            case MouseEvent.MOUSE_ENTERED: l.mouseEntered(e); break;
            case MouseEvent.MOUSE_EXITED: l.mouseExited(e); break;
            default: break;
            }
        } else if (this instanceof MouseMotionListener) {
            if (e.getID() == MouseEvent.MOUSE_DRAGGED)
                ((MouseMotionListener)this).mouseDragged(e);
            else if (e.getID() == MouseEvent.MOUSE_MOVED)
                ((MouseMotionListener)this).mouseMoved(e);
        }
        if (e.getID() == MouseEvent.MOUSE_RELEASED)
            dragOrigin = null;
    }

    /** Only interactive widgets receive mouse events: by default those with a click value. */
    public boolean isInteractive() {
        return isClickable();
    }

    /** The value a click on this widget reports to the scene's listeners, or null. */
    public Object getValue() {
        return null;
    }

    public boolean isClickable() {
        return getValue() != null;
    }

    /** Widgets that listen to the scene's keys take the focus. */
    public boolean acceptsFocus() {
        return this instanceof java.awt.event.KeyListener;
    }

    public void focusGained() {
    }

    public void focusLost() {
    }

    /** True keeps the Tab key in this widget while it has the focus. */
    public boolean consumesTab() {
        return false;
    }

    /** Makes this widget act as the scene's element: it takes the focus, and its listener is told. */
    public void activate() {
        if (scene != null)
            scene.setFocus(this);
        if (actionListener != null)
            actionListener.onAction(this);
    }

    /** The listener told when this widget is activated. */
    public void setActionListener(ItemActionListener l) {
        actionListener = l;
    }

    // ---------------------------------------------------------------- resources

    /** Adds the images this widget needs to the set. */
    public void gatherChildren(Set s) {
    }

    public static void addImage(Set s, CachedImage image) {
        if (image != null)
            s.add(image.getImage());
    }

    public static void addImages(Set s, CachedImage[] images) {
        if (images != null)
            for (int i = 0; i < images.length; i++)
                addImage(s, images[i]);
    }
}
