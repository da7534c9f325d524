import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;

/**
 * Scene component that renders layered widgets and dispatches mouse input to them.
 */
public class SceneView extends JTextArea
    implements MouseListener, MouseMotionListener, MouseWheelListener,
               ChildContainer, Drawable, Action
{
    private boolean interactive = true;
    private boolean nested = false;
    private static final Hashtable registry = new Hashtable();
    private volatile Vector pending = new Vector();
    
    private final int width, height;    
    private volatile Repainter repainter;    
    long lastFrameTime = 0;
    float fps = 0, ups = 0;
    private Font statsFont = new Font(StringTable.get(191), Font.PLAIN, 10);
    private ElementLayer baseLayer, topLayer;
    private Hashtable byName;
    private final SoundQueue soundQueue;
    private Vector hits = new Vector();
    private Widget hoverElement = null;
    private List listeners = new CopyOnWriteArrayList();
    private int mouseX, mouseY;
    private boolean pressed;
    private Map cache;
    private final ResourceLoader resourceLoader;
    private Widget focused;
    private final Object waitLock = new Object();
    private final Object lock = new Object();
    private final ImageTracker imageTracker;
    private boolean scaleToFit = true;
    private Color background;
    private volatile long renderStart;
    private boolean fixedSize;
    private volatile long busyUntil;
    private Color[] gradientColors;
    private Layout layout;
    private int componentDepth = 15000;
    private Cursor cursor;
    private volatile boolean needsReset;

    /**
     * The filter used to determine which {@link Widget} to interact with.
     */
    public static ElementFilter defaultFilter = new DefaultFilter();
    
    private boolean scaled = false;
    private boolean scaledRender = false;
    private BufferedImage offscreen;
    private Graphics2D offscreenGraphics;
    private boolean useOffscreen;
    
    /**
     * Creates a scene view of the given dimensions.
     * 
     * @param resourceLoader    the resource loader
     * @param width     the width of the scene
     * @param height    the height of the scene
     */
    public SceneView(ResourceLoader resourceLoader, int width, int height)
    {
        this(resourceLoader, width, height, 1000);
    }
    
    /**
     * Creates a scene view of the given dimensions with a preset element limit.
     * 
     * @param resourceLoader            the resource loader
     * @param width             the width of the scene
     * @param height            the height of the scene
     * @param initialCapacity   the capacity of the base layer; the top layer
     *                          holds a tenth of it plus one
     */
    public SceneView(ResourceLoader resourceLoader,
                    int width, int height, int initialCapacity)
    {
        this.repainter = new Repainter(this, 25L);
        this.resourceLoader = resourceLoader;
        this.width = width;
        this.height = height;
        baseLayer = new ElementLayer(initialCapacity);
        topLayer = new ElementLayer(initialCapacity / 10 + 1);
        soundQueue = new SoundQueue();
        byName = new Hashtable();
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        cache = new HashMap();
        setFocusTraversalKeysEnabled(false);
        imageTracker = new ImageTracker();
        setOpaque(true);
        setBackground(null);
        setBorder(null);
        super.setEditable(true);
        getCaret().setBlinkRate(0);
        addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent ke)
            {
                // Alt+F4 closes the enclosing frame
                if (ke.isAltDown() && !ke.isShiftDown()
                    && !ke.isControlDown()
                    && ke.getKeyCode() == KeyEvent.VK_F4)
                {
                    Container c = DefaultImages.getParentFrame(SceneView.this);
                    if (c instanceof Frame)
                        ((Frame)c).dispose();
                }
            }
        });
    }
    
    /**
     * Restricts painting to the scene's original bounds.
     * 
     * @param b
     */
    public void setFixedSize(boolean b)
    {
        this.fixedSize = b;
    }

    public void setBackground(Color c)
    {
        this.background = c;
        super.setBackground(c);
    }
    
    /**
     * Sets a two-colored color gradient for the background of this scene.
     * @param gradientColors a two-element array of colors, or null for a non-gradient background
     */
    public void setGradientColors(Color[] gradientColors)
    {
        this.gradientColors = gradientColors;
    }

    /**
     * @return the original (not scaled) size specified in the constructor
     */
    public Dimension getSceneSize()
    {
        return new Dimension(width, height);
    }
    
    /**
     * @return the original (not scaled) width specified in the constructor
     */
    public int getSceneWidth()
    {
        return width;
    }
    
    /**
     * @return the original (not scaled) height specified in the constructor
     */
    public int getSceneHeight()
    {
        return height;
    }
    
    /**
     * Replaces all action listeners on this SceneView with the given
     * listener.
     * @param listener
     */
    public void setActionListener(ActionListener listener)
    {
        this.listeners.clear();
        addActionListener(listener);
    }
    
    /**
     * Adds an observer for the values elements report when clicked.
     * <br/>
     * <b>NOTE:</b> There is no corresponding removeActionListener method.<br/><br/>
     * 
     * @param listener
     * 
     * @see {@link ActionListener}
     */
    public void addActionListener(ActionListener listener)
    {
        this.listeners.add(listener);
    }
    
    /**
     * Skips the default clearing of the background; paint fills the scene itself.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    public void paintImmediately(int x, int y, int width, int height)
    {
        // Only repaint requests starting at the origin are honoured, so partial-region requests
        // such as caret updates do not trigger a frame.
        if (x == 0 && y == 0)
            super.paintImmediately(x, y, width, height);
    }

    public void paintImmediately(Rectangle r)
    {
        paintImmediately(r.x, r.y, r.width, r.height);
    }

    /**
     * Renders a frame and records the paint statistics.
     * 
     * @param g the graphics to paint to
     */
    public void paint(Graphics g)
    {
        Rectangle bounds = getBounds();
        // The clip is reset to the full component area because Swing may pass a smaller dirty
        // region, and every frame repaints the whole scene.
        g.setClip(new Rectangle((int)bounds.getWidth(), (int)bounds.getHeight()));
        paintBase(g);
        try
        {
            long now = nanoTime();
            if (repainter != null)
                repainter.frameStarted();
            boolean forceRepaint = renderFrame((Graphics2D) g);
            long elapsed = nanoTime() - now;
            DefaultImages.paintCount += 1;
            DefaultImages.totalPaintTime += elapsed;
            if (DefaultImages.maxPaintTime < elapsed)
                DefaultImages.maxPaintTime = elapsed;
            if (DefaultImages.showStats)
                drawStats(g, now, elapsed);        
            if (forceRepaint)
            {
                // With a ResourceLoader the next frame is scheduled through it, using this frame's
                // time in milliseconds; otherwise a repaint is requested at once.
                if (resourceLoader == null)
                    repaint();
                else
                    resourceLoader.scheduleRepaint(this, (nanoTime() - now)/1000000f);
            }
        }
        catch (RuntimeException e)
        {
            if (resourceLoader != null)
                resourceLoader.logError(StringTable.get(763), e, null);
            // The error is logged and then rethrown so Swing still sees the failure.
            throw e;
        }
    }
    
    /**
     * Returns the time in nanoseconds.
     */
    private final long nanoTime()
    {
        return System.nanoTime();
    }
    
    /**
     * Runs the text area's own paint with an empty clip.
     */
    private final void paintBase(Graphics g)
    {
        // The text area's own paint runs with an empty clip so its caret and text state update
        // without drawing over the scene.
        Shape c = g.getClip();
        try
        {
            g.setClip(0, 0, 0, 0);
            super.paint(g);
        }
        catch (Exception e) { /* ignore bad graphics contexts */ }
        finally
        {
            g.setClip(c);
        }
    }
    
    /**
     * Draws the frame-rate statistics in the upper left corner, outlined in black.
     *
     * @param g the graphics to draw to
     * @param renderStart the start time of this frame in nanoseconds
     * @param elapsed the time the frame took to render in nanoseconds
     */
    private final void drawStats(Graphics g, long renderStart, long elapsed)
    {
        // Frames more than half a second apart are treated as a pause and do not update the
        // averages; lastFrameTime is still advanced.
        if (renderStart - lastFrameTime < 1000000000/2)
        {
            float newFrameRate =
                1000000000f/((renderStart - lastFrameTime + 1));  
            // Exponential moving average with weight 0.15 for the newest sample smooths the
            // displayed rates.
            this.fps = 0.85f * fps + 0.15f * newFrameRate;
            this.ups = 0.85f * ups + 
                0.15f * (1000000000f/(elapsed + 1000000/4));
        }
        this.lastFrameTime = renderStart;
        g.setFont(statsFont);
        g.setColor(Color.black);
        String fps = new StringBuffer(StringTable.get(750)).append(this.fps).toString();
        String ups = new StringBuffer(StringTable.get(757)).append(this.ups).toString();
        // Drawing the text offset by one pixel in four directions in black, then in white on top,
        // gives an outline that reads on any background.
        g.drawString(fps, 24, 40);
        g.drawString(fps, 25, 41);
        g.drawString(fps, 25, 39);
        g.drawString(fps, 26, 40);
        g.drawString(ups, 24, 55);
        g.drawString(ups, 25, 56);
        g.drawString(ups, 25, 54);
        g.drawString(ups, 26, 55);
        g.setColor(Color.white);
        g.drawString(fps, 25, 40);
        g.drawString(ups, 25, 55);
    }
    
    /**
     * Suspends rendering until the given period of time
     * (in milliseconds) has passed.
     * @param busyTime time to spend busy (in milliseconds)
     */
    public void holdFor(int busyTime)
    {
        synchronized (lock)
        {
            // Keeps the later of the existing and new deadline, so a shorter hold never cuts an
            // active one short.
            busyUntil = Math.max(System.currentTimeMillis() + busyTime,
                                 busyUntil);
        }
    }
    
    /** Immediately resumes rendering. */
    public void release()
    {
        synchronized (lock)
        {
            busyUntil = 0;
        }
        repaint();
    }
    
    /**
     * Retrieves the lock guarding the element layers.
     *  
     * @return the scene lock
     */ 
    public Object getLock()
    {
        return lock;
    }

    /**
     * Renders one frame of all elements.
     *  
     * @param realG the graphics Swing paints with
     * @return true if another frame should be painted
     * @see {@link #paint(Graphics)}
     */
    private final boolean renderFrame(Graphics2D realG)
    {
        long frameStart = nanoTime();
        
        Graphics2D g = realG;
        getSize();
        
        // The offscreen image is sized to the scene's original width and height, not the component
        // size, and is rebuilt only when those differ.
        if (needsOffscreen())
        {
            if (offscreen == null || offscreen.getWidth()
                                        != width
                                     || offscreen.getHeight()
                                        != height)
            {
                offscreen = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                offscreenGraphics = (Graphics2D)offscreen.getGraphics();
            }
            g = offscreenGraphics;
        }

        PaintContext pc = new PaintContext(g, imageTracker, mouseX, mouseY,
                                           pressed, frameStart, cache, useOffscreen);
        if (fixedSize)
        {
            pc.setClipBounds(new Rectangle(width, height));            
        }
        pc.save(0);
        
        Cursor cursor = getCursorOverride();
        if (cursor != null)
            pc.setCursor(cursor);
        
        boolean repaint = false;
        // Layer contents, the reset flag and busy state are read under the scene lock so mutators
        // on other threads cannot change the arrays during a frame.
        synchronized (lock)
        {
            // While held by holdFor, no elements are painted, yet the offscreen copy, cache check
            // and waiter wake-up below still run.
            if (!isBusy())
            {
                this.renderStart = frameStart;
                try
                {
                    //reset all top-level elements if necessary
                    resetElements();
                    
                    //paint background
                    fillBackground(g);
                    
                    //establish scaling context
                    float scale = computeScale();
                    pc.scale(scale, scale);
                    pc.save(1);
                    
                    //iterate over all elements
                    boolean[] rRepaint = new boolean[1];
                    ElementCursor ec = elementCursor();                    
                    while (ec.hasNext())
                    {
                        rRepaint[0] = false;
                        Widget se = ec.next();
                        //If the element isn't shown, then skip it
                        if (se != null && se.isShown())
                        {
                            // elements whose group is gone or that have
                            // expired are removed from the scene
                            if (renderElement(pc, false, se, rRepaint))
                                ec.removeLast();
                            else
                            {
                                se.finishPaint(pc);
                                repaint |= se.needsRepaint() || rRepaint[0];
                            }
                        }
                        // Restores the scaled state saved as level 1, so each element starts from
                        // the scene transform whatever the previous element changed.
                        pc.restore(1);
                    }                    
                }
                finally
                {
                    // Zero marks that no frame is in progress; getRenderTime then falls back to
                    // the current time.
                    this.renderStart = 0;
                    pc.restore(0);
                    pc.dispose();
                    // Advancing the image generation after every frame, even a failed one, keeps
                    // ImageTracker's visible map in step with the frames.
                    imageTracker.cycle();
                }
                setCursor(pc.getCursor());
            }
        }
        
        if (scaledRender)
        {
            Dimension d2 = getParent().getSize();
            // Scaled render stretches the scene-sized offscreen image to the parent's size;
            // processMouse*Event maps coordinates back the other way.
            realG.drawImage(offscreen, 0, 0, d2.width, d2.height, null);
        }
        else if (needsOffscreen())
            realG.drawImage(offscreen, 0, 0, null);
        
        // The paint context works on the cache passed to it; a changed cache is adopted here and
        // forces one more frame so elements see it.
        if (pc.isCacheChanged())
        {
            cache = pc.getCache();
            repaint = true;
        }
        
        notifyWaiters();
        // Another frame is requested if any element or the paint context still needs one, or the
        // shared cache was replaced.
        return repaint || pc.needsRepaint();
    }

    /**
     * Wakes all threads waiting in {@link #waitFor(long)}.
     */
    private final void notifyWaiters()
    {
        synchronized (waitLock)
        {
            waitLock.notifyAll();
        }
    }

    /**
     * Resets the elements of the top layer once if a reset was requested.
     */
    private final void resetElements()
    {
        if(needsReset)
        {
            needsReset = false;
            Widget[] elems = ElementLayer.elementsOf(topLayer);
            for (int i = 0; i < elems.length; i++)
                elems[i].reset();
            ElementLayer.sortLayer(topLayer);
        }
    }
    
    /**
     * Creates a cursor over both layers in paint order.
     */
    private final ElementCursor elementCursor()
    {
        return new ElementCursor(baseLayer, topLayer);
    }
    
    private final Cursor getCursorOverride()
    {
        return cursor;
    }
    
    /**
     * @return true while the busyUntil time hasn't passed
     */
    public final boolean isBusy()
    {
        // Called under the lock; an expired deadline is reset to zero so later checks return at
        // once.
        if (busyUntil == 0)
            return false;
        
        if (System.currentTimeMillis() < busyUntil)
            return true;
        
        // The deadline has passed, so it is cleared and rendering resumes.
        busyUntil = 0;
        return false;
    }
    
    /**
     * Fills the scene with the background color or gradient.
     */
    private final void fillBackground(Graphics2D g)
    {
        if (background != null)
        {
            // A solid background takes precedence; the gradient is used only when no background
            // color is set and at least two colors are given.
            g.setColor(background);
            g.fillRect(0, 0, width, height);
        }
        else if (gradientColors != null && gradientColors.length >= 2)
        {
            FontFactory2.paintGradient(g, width, height, gradientColors[0],
                            gradientColors[1]);
        }
    }
    
    /**
     * Renders an element, rendering its group element first.
     * 
     * @return true if the element should be removed from the scene
     */
    private final boolean renderElement(PaintContext pc, 
        boolean isGrouped, Widget se, boolean[] repaint)
    {
        // A grouped element is rendered only after its group element, applied recursively up the
        // chain; a missing or expired group in that chain removes this element from the scene.
        String groupName = se.getGroup();
        if(groupName != null)
        {
            Widget group = (Widget)byName.get(groupName);
            
            if(group == null)
                return true;
            // The group's own transform is applied first, with isGrouped true, so this element
            // renders relative to it; the caller restores the context after each element.
            if(renderElement(pc, true, group, repaint))
                return true;
        }        
        
        if(se.isExpired())
            return true;

        //Render the element in the context
        se.render(pc, isGrouped);
        repaint[0] |=  se.needsRepaint();
        return false;

    }
    
    /**
     * @return the factor that fits the scene into the current size
     */
    public final float computeScale()
    {
        if (scaleToFit)
        {
            Dimension d = getSize();            
            float xScale = (float)d.width/width;
            float yScale = (float)d.height/height;
            // Uses the smaller of the two ratios to keep the aspect ratio; a 400x300 scene in an
            // 800x450 component scales by 1.5.
            return yScale < xScale ? yScale : xScale;            
        }
        return 1.0f;
    }
    
    /**
     * Queues a Widget to be inserted by {@link #clearElements()}.
     * 
     * @param    se the element to queue
     */
    public void addElement(Widget se)
    {
        // Queued elements are not visible until clearElements inserts them; the lock keeps an add
        // from landing in a vector that clearElements has already flushed.
        synchronized(lock)
        {
            pending.add(se);
        }
    }
    
    /**
     * Inserts all queued Widgets and re-sorts both layers.
     */
    public void clearElements()
    {
        synchronized(lock)
        {
            // The queue is swapped for a new vector before insertion so elements added by other
            // threads during the loop go to the next batch.
            Vector oldPending = pending;
            
            pending = new Vector();
            
            for (int i = 0; i < oldPending.size(); i++)
            {
                Widget se = (Widget)oldPending.elementAt(i);
                // Each insertion skips sorting; both layers are sorted once after the whole batch.
                insertElement(se, false);
            }
            
            ElementLayer.sortLayer(baseLayer);
            ElementLayer.sortLayer(topLayer);
        }
    }
    
    /**
     * Inserts a Widget into its layer and re-sorts that layer.
     */
    public void addTop(Widget se)
    {
        insertElement(se, true);
    }    

    /**
     * Inserts a Widget into the layer it belongs to.
     * 
     * @param    se the element to insert
     * @param    sort whether to re-sort the layer afterwards
     */
    private final void insertElement(Widget se, boolean sort)
    {
        // The layer is chosen before taking the lock; an element whose top-layer flag changes
        // later is looked up in the other layer on removal.
        ElementLayer layer = layerOf(se);
        synchronized(lock)
        {
            layer.add(se, sort);
            se.onAdded();
            repaint();
        }
    }
    
    /**
     * Returns the Widget registered under the given name.
     * 
     * @return the named Widget, or null if nothing was found.
     */
    public Widget getElement(String name)
    {
        return (Widget)byName.get(name);
    }

    public List getElements(String[] names)
    {
        List elements = new ArrayList();
        for (int i = 0; i < names.length; i++)
        {
            Widget se = getElement(names[i]);
            if (se != null)
                elements.add(se);
        }
        return elements;
    }

    /**
     * Removes the Widget from the layer it belongs to.
     * 
     * @param    se the element to remove
     * @return   true only if it actually removed the Widget
     */
    public boolean removeElement(Widget se)
    {
        ElementLayer layer = layerOf(se);
        synchronized(lock)
        {
            return layer.remove(se);
        }
    }
    
    /**
     * Determines which layer the Widget belongs to.
     * 
     * @param    se the element
     * @return   the top layer or the base layer
     */
    private final ElementLayer layerOf(Widget se)
    {
        return se.isTopLayer() ? topLayer : baseLayer;
    }

    /**
     * Gets a Widget by name and removes it if it exists.
     * 
     * @param name the name to search for.
     */
    public boolean removeNamed(String name)
    {
        Widget old = getElement(name);
        if (old != null)
        {
            removeElement(old);
            return true;
        }
        return false;
    }
    
    /**
     * Creates a named Widget without a group.
     * 
     * @param    name the name to add.
     */
    public Widget addNamed(String name)
    {
        return createNamed(name, null);
    }
    
    /**
     * Creates a Widget in the given group and registers it under the given name.
     * 
     * @param    name the name to add.
     * @param    group the group of the new element
     */
    public Widget createNamed(String name, String group)
    {
        // The element is registered in byName but not added to any layer; it can still serve as
        // the group of other elements.
        Widget se = new RingIndicator(name);
        se.setGroup(group);
        se.setScene(this);
        byName.put(name, se);
        return se;
    }
    
    /**
     * Removes a named Widget.
     * 
     * @param     name the name to search for. 
     */
    public void removeByName(String name)
    {
        removeNamed(name);
    }
    
    /**
     * Removes all Widgets of the given group from both layers.
     */
    public void removeAllNamed(String name)
    {
        synchronized(lock)
        {
            baseLayer.removeGroup(name);
            topLayer.removeGroup(name);
        }
    }
    
    /**
     * Empties both layers and removes all named entries.
     */
    public void removeAll()
    {
        synchronized(lock)
        {
            baseLayer.clear();
            topLayer.clear();
            byName.clear();
        }
    }
    
    public boolean isFocusTraversable()
    {
        return true;
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
        clearMouse();
    }
    
    public void mousePressed(MouseEvent e)
    {
        pressed = true;
        // Elements under the press are kept, front-most first, so the release can tell whether it
        // happened over the same element.
        hits = elementsAt(e.getX(), e.getY(), defaultFilter);
        if (hits != null && hits.size() > 0)
        {
            Widget top = (Widget)hits.get(0);
            setFocus(top);
            top.handleMouse(e);
        }
        repaint();
    }

    public void mouseReleased(MouseEvent e)
    {
        boolean wasPressed = pressed;
        pressed = false;
        Vector hits2 = elementsAt(e.getX(), e.getY(), defaultFilter);
        if (hits2 != null && hits2.size() > 0)
        {
            if (!listeners.isEmpty())
            {
                for (int i = 0; i < hits2.size(); i++)
                {
                    Widget se = (Widget)hits2.get(i);
                    // Only the front-most element hit by both press and release reports its value;
                    // setting i to the size ends the loop after the first match.
                    if (hits.contains(se))
                    {
                        i = hits2.size();
                        Object result = se.getValue();
                        if (result != null)
                        {
                            ActionEvent ae = new ActionEvent(se, 0,
                                    result.toString(),
                                    e.getWhen(), e.getModifiers());
                            Iterator itr = listeners.iterator();
                            while(itr.hasNext())
                            {
                                ActionListener l = (ActionListener)itr.next();
                                // Listeners live in a CopyOnWriteArrayList, so one that adds
                                // listeners during dispatch does not break this iteration.
                                l.actionPerformed(ae);
                            }
                        }
                    }
                }
            }
            Widget top = (Widget)hits2.get(0);
            // After a drag, a hovered element that differs from the one under the pointer gets the
            // release so it can end its press state.
            if (wasPressed && hoverElement != null && hoverElement != top)
            {
                hoverElement.handleMouse(e);
                hoverElement = top;
            }
            else
                top.handleMouse(e);
        }
        else
        {
            if (wasPressed && hoverElement != null)
            {
                hoverElement.handleMouse(e);
            }                        
        }
        // The press hits are emptied so later moves query the elements under the pointer again.
        hits.removeAllElements();
        repaint();
    }
    
    public void mouseWheelMoved(MouseWheelEvent e)
    {
        Vector hits2 = elementsAt(e.getX(), e.getY(), defaultFilter);
        if (hits2 != null && hits2.size() > 0)
        {
            ((Widget)hits2.get(0)).handleMouse(e);
        }
    }

    public void mouseDragged(MouseEvent e)
    {
        if (pressed)
            dispatchMouse(e);
    }
    
    public void mouseMoved(MouseEvent e)
    {
        dispatchMouse(e);
    }
    
    /**
     * Sends the event to the element under the mouse and generates
     * entered and exited events when the hovered element changes.
     */
    private final void dispatchMouse(MouseEvent e)
    {
        Vector hits2 = hits;
        // While the button is down, moves keep going to the elements found at the press, so
        // dragging off an element does not change the target.
        if (!pressed || hits == null || hits.size() == 0)
            hits2 = elementsAt(e.getX(), e.getY(), defaultFilter);
        if (hits2 != null && hits2.size() > 0)
        {
            Widget top = (Widget)hits2.get(0);
            // The old hovered element gets a synthetic exit before the new one gets an entered
            // event; hoverElement is cleared in between so the entered branch runs.
            if (hoverElement != null && hoverElement != top)
            {
                MouseEvent e2 = new MouseEvent((Component)e.getSource(),
                        MouseEvent.MOUSE_EXITED, e.getWhen(), e.getModifiers(),
                        e.getX(), e.getY(), e.getClickCount(),
                        e.isPopupTrigger());
                dispatchHover(hoverElement, e2);
                hoverElement.handleMouse(e2);
                hoverElement = null;
            }
            top.handleMouse(e);
            if (hoverElement == null)
            {
                MouseEvent e2 = new MouseEvent((Component)e.getSource(),
                        MouseEvent.MOUSE_ENTERED, e.getWhen(), e.getModifiers(),
                        e.getX(), e.getY(), e.getClickCount(),
                        e.isPopupTrigger());
                dispatchHover(top, e2);
                top.handleMouse(e2);
                hoverElement = top;
            }
        }
        else if (hoverElement != null)
        {
            MouseEvent e2 = new MouseEvent((Component)e.getSource(),
                    MouseEvent.MOUSE_EXITED, e.getWhen(), e.getModifiers(),
                    e.getX(), e.getY(), e.getClickCount(),
                    e.isPopupTrigger());
            dispatchHover(hoverElement, e2);
            hoverElement.handleMouse(e2);
            hoverElement = null;
        }
        recordMouse(e);
    }

    /**
     * Shows or hides the popup of an element when the mouse enters or leaves it.
     */
    private final void dispatchHover(Widget top, MouseEvent e2)
    {
        Widget popup = top.getPopup();
        if (popup != null)
        {
            if (e2.getID() == MouseEvent.MOUSE_ENTERED)
            {
                // The popup is added to the top layer the first time it is shown.
                if (popup.getSceneView() == null)
                    addTop(popup);
                // An alpha of -1 (full) on enter and 0 on exit fades the popup in over 100 ms while
                // the pointer is over its owner and out again when the pointer leaves.
                popup.addEffect(new PaddedShape(100, -1, false));
            }
            else if (e2.getID() == MouseEvent.MOUSE_EXITED)
            {
                popup.addEffect(new PaddedShape(100, 0, false));
            }
        }
    }
    
	public Vector elementsAt(int x, int y)
    {
        return elementsAt(x, y, null);
    }

    public Vector elementsAt(int x, int y, ElementFilter filter)
    {
        Vector hits = new Vector();
        synchronized (lock)
        {
            ElementCursor itr = elementCursor();
            while (itr.hasNext())
            {
                Widget se = itr.next();
                if (filter == null || filter.accept(se))
                if (se.contains(x, y))
                    hits.add(se);            
            }
        }
        // Elements are gathered in paint order, back to front; reversing puts the front-most
        // element first.
        Collections.reverse(hits);
        return hits;
    }
    
    public Vector elementsMatching(ElementFilter filter)
    {
        Vector hits = new Vector();
        synchronized (lock)
        {
            ElementCursor itr = elementCursor();
            while (itr.hasNext())
            {
                Widget se = itr.next();
                if (filter == null || filter.accept(se))
                    hits.add(se);
            }
            return hits;
        }
    }

    public Vector elementsNamed(String name)
    {
        Vector hits = new Vector();
        synchronized (lock)
        {
            ElementCursor itr = elementCursor();
            while (itr.hasNext())
            {
                Widget se = itr.next();
                // A null name matches elements with no group; otherwise the group name must be
                // equal.
                if (name == null && se.getGroup() == null)
                    hits.add(se);
                else if (name != null && name.equals(se.getGroup()))
                    hits.add(se);
            }
        }
        Collections.reverse(hits);
        return hits;
    }
    
	public Vector clickableAt(int x, int y)
    {
        Vector hits = new Vector();
        synchronized (lock)
        {
            ElementCursor itr = elementCursor();
            while (itr.hasNext())
            {
                Widget se = itr.next();
                if (se.getValue() != null)
                if (se.contains(x, y))
                    hits.add(se);              
            }
        }
        //so that the ones in the front are found first
        Collections.reverse(hits);
        return hits;
    }
    
    public Vector elementsAtWithValue(int x, int y)
    {
        return elementsAtSorted(x, y, null);
    }

    public Vector elementsAtSorted(int x, int y, Object value)
    {
        Vector hits = elementsAt(x, y, new ValueFilter(value));
        if (hits.size() > 1)
            Collections.sort(hits, new DistanceComparator(x, y));
        return hits;
    }
    
    /**
     * Stores the x,y mouse coordinates for the next frame and requests a repaint.
     * 
     * @param me the MouseEvent to parse for x,y coords
     */
    private final void recordMouse(MouseEvent me)
    {
        this.mouseX = me.getX();
        this.mouseY = me.getY();
        repaint();
    }
    
    /**
     * Sets x,y coords of last recorded mouse position to outside the scene.
     */
    private final void clearMouse()
    {
        // Integer.MIN_VALUE places the pointer outside any element, so no element draws hover
        // state after the mouse leaves.
        this.mouseX = Integer.MIN_VALUE;
        this.mouseY = Integer.MIN_VALUE;
        repaint();
    }
    
    /**
     * Adds a new text field to the scene.
     *
     * @return the created text component
     */
    public TextComponent2 addTextField(int depth, String name, String txt,
            int fontSize, int width, int height, Location loc, boolean focus)
    {
        return addTextField(depth, name, txt, fontSize, width, height,
            loc, focus, false, false);
    }
    
    /**
     * Adds a new text field to the scene.
     *
     * @return the created text component
     */
    public TextComponent2 addTextField(int depth, String name, String txt,
        int fontSize, int width, int height, Location loc, boolean focus,
        boolean useBigCaret, boolean caretAfterAnimation)
    {
        return addTextFieldFull(depth, name, txt, fontSize, width, height,
            loc, focus, useBigCaret, caretAfterAnimation, false);
    }
    
    /**
     * Adds a new text field to the scene.
     *
     * @return the created text component
     */
    public TextComponent2 addTextFieldFull(int depth, String name, String txt,
        int fontSize, int width, int height, Location loc, boolean focus,
        boolean useBigCaret, boolean caretAfterAnimation, boolean passwordField)
    {
        TextComponent2 comp;
        
        if (passwordField)
            comp = new TextFieldWidget(txt, this);
        else
            comp = new CaretTextField(txt, this);       
        comp.setText(txt);
        comp.setFont(FontFactory2.getFont(useBigCaret, caretAfterAnimation, fontSize));
        Widget compWidget = new ComponentWrapper(depth, this, name, width, height,
                                                      (Component)comp);
        compWidget.setLocation(loc);
        compWidget.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        addTop(compWidget);
        // The new field takes focus if nothing is focused yet or if focus is requested.
        if (focused == null || focus)
            setFocus(compWidget);
        return comp;
    }
    
    /**
     * Clears the focus to null.
     */
    public void clearFocus()
    {
        if (focused != null)
        {
            focused.focusLost();
            focused = null;
        }
    }
    
    /**
     * Gives the focus to the given Widget if it accepts it, then
     * requests the keyboard focus for this scene.
     */
    public void setFocus(Widget se)
    {
        if (se.acceptsFocus() && se != focused)
        {
            if (focused != null)
                focused.focusLost();
            focused = se;
            se.focusGained();
        }
        requestFocus();
    }
    
    /**
     * Determines whether the given Widget may receive input.
     */
    public boolean canFocus(Widget se)
    {
        // The element may take input if it holds the focus, or if nothing is focused and input is
        // enabled; && binds tighter than ||.
        if (interactive && focused == null || focused == se)
            return true;
        return false;
    }
    
    /**
     * Sets whether unfocused Widgets may receive input while nothing is focused.
     */
    public void setFocusEnabled(boolean focus)
    {
        this.interactive = focus;
    }
    
    /**
     * @return the focused Widget
     */
    public Widget getFocus()
    {
        return focused;
    }
    
    /**
     * @return true only while the given Widget holds the focus
     */
    public boolean isFocused(Widget se)
    {
        return focused == se;
    }
    
    /**
     * @return true while the debug overlays are on (the stats switch)
     */
    public boolean isDebug()
    {
        return DefaultImages.showStats;
    }
    
    /**
     * Lets every element add its entries to the given set.
     */
    public void gatherChildren(Set all)
    {
        ElementCursor itr = elementCursor();
        while (itr.hasNext())
        {
            ChildContainer se = itr.next();
            if (se != null && se instanceof ChildContainer)
                se.gatherChildren(all);
        }
    }
    
    /**
     * Queues a sound effect on the SoundQueue.
     * 
     * @param clip the clip to play
     * @param timeMillis the delay before playing, in milliseconds
     * @param name  the name of the sound effect
     */
    public void playSound(AudioClip clip, long timeMillis,
                          String name)
    {
        // Delays are converted from milliseconds to nanoseconds to match nanoTime; 250 ms becomes
        // 250,000,000 ns from now.
        soundQueue.add(new SoundEffect(clip, nanoTime() + timeMillis*1000000,
                name));
    }
    
    /**
     * Queues a sound effect on the SoundQueue, gated by a Checkable.
     * 
     * @param clip the clip to play
     * @param timeMillis the delay before playing, in milliseconds
     * @param name  the name of the sound effect
     * @param b       a Checkable, or null to play unconditionally
     */
    public void playSound(AudioClip clip, long timeMillis,
                          String name, Checkable b)
    {
        if (b == null)
            playSound(clip, timeMillis, name);
        else
            soundQueue.add(new GatedAudioClip(clip, nanoTime() + timeMillis*1000000,
                                              name, b));
    }
    
    /**
     * Stops the named sound effect in the SoundQueue
     * 
     * @param name the name of the sound effect
     */
    public void stopSound(String name)
    {
        soundQueue.stop(name);
    }
    
    /**
     * Stops all sound effects.
     */
    public void stopAllSounds()
    {
        soundQueue.stopAll();
    }

    /**
     * Requests a repaint through the repainter, or directly if there is none.
     */
    public void repaint()
    {
        // The repainter exists from construction on, so requests normally go through it; direct
        // Swing repaint is used only when it is null.
        if (repainter == null)
            execute();
        else
            repainter.requestRepaint();
        
    }
    
    /**
     * Sets the minimum, maximum, preferred and current size of this component.
     *  
     * @param w the width
     * @param h the height
     */
    public void setAllSizes(int w, int h)
    {
        setMinimumSize(new Dimension(w, h));
        setMaximumSize(new Dimension(w, h));
        setPreferredSize(new Dimension(w, h));
        setSize(new Dimension(w, h));
    }

    /**
     * @param b whether to scale the scene to fit the component size
     */
    public void setScaleToFit(boolean b)
    {
        scaleToFit = b;
    }
    
    /**
     * @return the ResourceLoader given in the constructor
     */
    public ResourceLoader getStage()
    {
        return resourceLoader;
    }
    
    /**
     * @return the start time of the frame being rendered, or the current time
     */
    public long getRenderTime()
    {
        long st = this.renderStart;
        
        // During a frame every element sees the same start time, so animations computed in one
        // frame stay in sync.
        return st == 0 ? nanoTime() : st;
    }
    
    /**
     * Lays out a list of elements in a row starting at the given point.
     * 
     * @param elements  the elements to place
     * @param startX    the x coordinate of the first element
     * @param startY    the y coordinate of the first element
     * @param direction 0 to the right, 1 to the left, 2 upwards, 3 downwards
     * @param gap       the space between elements
     */
    public void layoutRow(List elements, int startX, int startY,
        int direction, int gap) {        
        layoutRow(elements, startX, startY, direction, gap, 0, false);
    }

    /**
     * Lays out a list of elements in a row starting at the given point.
     * 
     * @param elements   the elements to place
     * @param startX     the x coordinate of the first element
     * @param startY     the y coordinate of the first element
     * @param direction  0 to the right, 1 to the left, 2 upwards, 3 downwards
     * @param gap        the space between elements
     * @param time       the time in ms of each new {@link Location}
     * @param pad        if true, only the gap separates element positions
     */
    public void layoutRow(List elements, int startX, int startY,
        int direction, int gap, int time, boolean pad) {
        layoutList(elements, startX, startY, direction, gap, time, pad, null);
    }
    
    /**
     * Lays out a list of elements in a row starting at the given point.
     * 
     * @param list       the elements to place
     * @param startX     the x coordinate of the first element
     * @param startY     the y coordinate of the first element
     * @param direction  0 to the right, 1 to the left, 2 upwards, 3 downwards
     * @param gap        the space between elements
     * @param time       the time in ms of each new {@link Location}
     * @param pad        if true, only the gap separates element positions
     * @param ease       the easing of the new locations
     */
    public void layoutList(List list, int startX, int startY,
        int direction, int gap, int time, boolean pad, Location.Easing ease) {
        int x = 0;
        int y = 0;
        Widget prev = null;

        for (int i = 0; i < list.size(); i++) {
            Widget se = (Widget) list.get(i);
            // The first element sits at the start point; any direction other than 0 to 3 leaves
            // every element there.
            if (direction == 0) { // left-to-right
                // Adds half the previous width, the gap and half this width, so centers are spaced
                // with a gap between edges; ceil and floor split odd widths so no pixel is lost,
                // for example widths 31 and 20 with gap 5 move the center by 16 + 5 + 10 = 31.
                x += prev == null ? 0 : (pad ? 0 : Math.ceil(prev.getWidth() / 2d)) + gap + (pad ? 0 : Math.floor(se.getWidth() / 2d));
            } else if (direction == 1) { // right-to-left
                x -= prev == null ? 0 : (pad ? 0 : Math.floor(prev.getWidth() / 2d)) + gap + (pad ? 0 : Math.ceil(se.getWidth() / 2d));
            } else if (direction == 2) { // bottom-to-top
                y -= prev == null ? 0 : (pad ? 0 : Math.floor(prev.getHeight() / 2d)) + gap + (pad ? 0 : Math.ceil(se.getHeight() / 2d));
            } else if (direction == 3) { // top-to-bottom
                y += prev == null ? 0 : (pad ? 0 : Math.ceil(prev.getHeight() / 2d)) + gap + (pad ? 0 : Math.floor(se.getHeight() / 2d));
            }
            Location loc = new Location(time, startX + x, startY + y, 1.0f, 0.0f, -1, false);
            loc.setEasing(ease);
            // Motion is stopped first so the new location is not replaced by an animation already
            // running.
            se.stopMotion();
            se.setLocation(loc);
            prev = se;
        }
    }
    
    /**
     * Wraps each AWT component in a Widget placed at the component's bounds.
     * 
     * @param comps the components to add
     */
    public void addComponents(Component[] comps)
    {
        for (int i = 0; i < comps.length; i++)
        {
            Component c = comps[i];
            c.setVisible(true);
            Rectangle r = c.getBounds();
            // The wrapper name is built from the component's identity hash, so removeComponents
            // can find it from the same component.
            String name = new StringBuffer(StringTable.get(711)).append(System.identityHashCode(comps[i])).toString();
            Widget se;
            if (c instanceof FontFactory2)
            {
                se = new CaretTextField2(componentDepth, getStage(), 
                    this, name, r.width, r.height, (FontFactory2)c);
                ((CaretTextField2)se).init();
            }
            else
            {
                se = new ComponentWrapper(componentDepth, this, name, r.width, r.height, c);
                // A wrapped component is moved to 0,0 inside its wrapper, while its original
                // position becomes the wrapper's center through r.
                c.setBounds(0, 0, r.width, r.height);
            }
            // Locations name the element's center, so half the size is added to the top-left
            // corner.
            se.setLocation(new Location(r.x + r.width/2, r.y + r.height/2));
            addTop(se);            
        }
    }
    
    /**
     * Gets a copy of the size set in the constructor. 
     */
    public Dimension getPreferredSizeCopy()
    {
        return new Dimension(width, height);
    }
    
    /**
     * Returns this SceneView.
     */
    public Container getContainer()
    {
        return this;
    }

    /**
     * @return the layout of this scene
     */
    public Layout getLayoutManager()
    {
        return layout;
    }
    
    /**
     * Removes the Widgets that wrap the given components.
     * 
     * @param comps an array of AWT Components
     */
    public void removeComponents(Component[] comps)
    {
        for (int i = 0; i < comps.length; i++)
        {
            removeNamed(new StringBuffer(StringTable.get(711)).append(System.identityHashCode(comps[i])).toString());
        }    
        repaint();
    }
    
    /**
     * Sets a cursor that overrides the cursors of the elements.
     */
    public void setCursorOverride(Cursor c)
    {
        this.cursor = c;
    }

    /**
     * Requests a repaint from Swing directly.
     */
    public void execute()
    {
        super.repaint();
    }
    
    /**
     * Waits until the next frame has been rendered or the given time has passed.
     * @param timeInMillis
     */
    public void waitFor(long timeInMillis)
    {
        synchronized (waitLock)
        {
            try
            {
                // Waits at most the given time; notifyWaiters wakes it after each frame, and an
                // interrupt ends the wait early with the interrupt status set again.
                waitLock.wait(timeInMillis);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected void processMouseEvent(MouseEvent e)
    {
        if (scaledRender)
        {            
            // Maps component coordinates back to scene coordinates; a click at 400 in an 800-wide
            // component of a 400-wide scene lands at 200.
            int x = e.getX()*width/getWidth();
            int y = e.getY()*height/getHeight();
            super.processMouseEvent(new MouseEvent((Component)e.getSource(),
                            e.getID(), e.getWhen(),
                            e.getModifiers(), x, y,
                            e.getXOnScreen(), e.getYOnScreen(),
                            e.getClickCount(),
                            e.isPopupTrigger(), e.getButton()));                        
        }
        else
            super.processMouseEvent(e);
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        if (this.scaledRender) {
            int x = e.getX() * this.width / getWidth();
            int y = e.getY() * this.height / getHeight();
            super.processMouseMotionEvent(new MouseEvent((Component) e.getSource(), e.getID(), e.getWhen(), e.getModifiers(), x, y, e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getButton()));
            return;
        }
        super.processMouseMotionEvent(e);
    }

    protected void processMouseWheelEvent(MouseWheelEvent e)
    {
        if (scaledRender)
        {            
            int x = e.getX()*width/getWidth();
            int y = e.getY()*height/getHeight();
            super.processMouseWheelEvent(new MouseWheelEvent((Component)e.getSource(),
                    e.getID(), e.getWhen(),
                    e.getModifiers(), x, y,
                    e.getXOnScreen(), e.getYOnScreen(),
                    e.getClickCount(),
                    e.isPopupTrigger(),
                    e.getScrollType(), e.getScrollAmount(),
                    e.getWheelRotation()));            
        }
        else
            super.processMouseWheelEvent(e);
    }

    public void setUseOffscreen(boolean useOffscreen)
    {
        this.useOffscreen = useOffscreen;
    }
    
    /**
     * Returns the current text without markup and moves the selection
     * to match the stripped text.
     */
    public String getText()
    {
        if (isRichText())
            return super.getText();
                
        String text = super.getText();
        int pos = getCaretPosition();
        int s1 = getSelectionStart();
        int s2 = getSelectionEnd();
        // The caret at the selection start means the selection was made backwards, and it is kept
        // that way after adjusting.
        boolean atEnd = pos == s1;
        boolean shift = false;
        
        Pattern bo = Pattern.compile(StringTable.get(704));
        if (s1 > 0)
        {
            Matcher matcher = bo.matcher(text.substring(0, s1));
            int start = 0;
            // Each markup match before the selection start shifts that position left by one,
            // assuming each match stands for one character.
            while (matcher.find(start))
            {
                s1--;
                start = matcher.end();
                shift = true;
            }
        }
        if (s2 > 0)
        {
            Matcher matcher = bo.matcher(text.substring(0, s2));
            int start = 0;
            while (matcher.find(start))
            {
                s2--;
                start = matcher.end();
                shift = true;
            }
        }
        if (shift)
        {
            if (atEnd)
            {
                setCaretPosition(s2);
                moveCaretPosition(s1);
            }
            else
                select(s1, s2);
        }
        
        return stripMarkup(text);
    }
    
    public void setText(String text)
    {
        if (!isRichText())
            text = stripMarkup(text);
        
        super.setText(text);
    }
    
    /**
     * Strips markup from the given string.
     * @param text
     * @return plain text
     */
    public String stripMarkup(String text)
    {        
        if (text == null)
            return null;
        return text.replaceAll(StringTable.get(704), "");
    }
    
    /**
     * @return true if the focused element keeps markup in its text
     */
    private final boolean isRichText()
    {
        // Rich text is kept only for these focused components; for all others markup is stripped
        // on both get and set.
        return focused instanceof CaretTextField2 || focused instanceof ComponentWrapper  && ((ComponentWrapper)focused).getComponent() instanceof TextAreaScrollPane;
    }
    
    public boolean isNested()
    {
        return nested;
    }

    public void setNested(boolean b)
    {
        this.nested = b;
    }
    
    /**
     * Moves the elements of the same group that lie below the given
     * element by the given offset.
     * 
     * @param se     the element whose size changed
     * @param offset the distance to move the following elements
     * @param up     whether the boundary is the element's top edge instead of its bottom edge
     * @param trim   whether to move the element itself by half the offset
     */
    public void reflow(Widget se, int offset, 
                       boolean up, boolean trim)
    {
        int y = se.getLocation().y;
        // The boundary is the element's bottom edge, or its top edge less 2 pixels when up is
        // true; only group members whose top lies below it are moved.
        int boundary = up ? y - se.getHeight()/2 - 2 : y + se.getHeight()/2;
        // Only elements in the same group as se move; the element itself also passes the test when
        // up is true.
        Vector others = elementsNamed(se.getGroup());
        for (int i = 0; i < others.size(); i++)
        {
            Widget se2 = (Widget)others.get(i);
            Location loc = se2.getLocation();
            int y2 = loc.y - se2.getHeight()/2;
            if (y2 > boundary)
                se2.addEffect(new PaddedShape(Integer.MAX_VALUE, loc.y + offset));
        }
        if (trim)
            se.addEffect(new PaddedShape(Integer.MAX_VALUE, y + offset/2));
    }

    public void setScaled(boolean z)
    {
        this.scaled  = z;
    }

    public boolean needsOffscreen()
    {
        return scaled || scaledRender;
    }
    
    static Hashtable getByName(SceneView scene)
    {
        return scene.byName;
    }

    class ImageTracker implements ImageObserver
    {
        private volatile Map visible; 
        private volatile Map staging; 
        private Integer visibleGen;
        private Integer stagingGen;
        
        ImageTracker()
        {
            this.visible = Collections.synchronizedMap(new HashMap());
            this.staging = Collections.synchronizedMap(new HashMap());
            this.visibleGen = new Integer(1);
            this.stagingGen = new Integer(2);
        }
        
        /**
         * Marks an image as seen in the current generation.
         */
        public void track(Image img)
        {
            if (img != null)
            {
                // An image seen in this frame is recorded in both maps under the staging
                // generation, so it survives the next swap either way.
                staging.put(img, stagingGen);
                visible.put(img, stagingGen);
            }
        }
        
        /**
         * Swaps the image maps and advances the generation.
         */
        public void cycle()
        {
            // The maps swap roles every frame: the staging map becomes visible and the old visible
            // map is reused as staging.
            Map staging2 = visible;
            visible = staging;
            purge(staging2);
            staging = staging2;
            visibleGen = stagingGen;
            stagingGen = new Integer(visibleGen.intValue() + 1);
        }
        
        private final void purge(Map images)
        {
        }

        public boolean imageUpdate(Image img, int flags,
                                   int x, int y, int w, int h)
        {
            // Aborted or failed loads stop updates and trigger no repaint.
            boolean notReady = (flags & (ImageObserver.ABORT
                             | ImageObserver.ERROR)) != 0;
            
            if (notReady)
                return false;
            
            repaint();
            Integer gen = (Integer)visible.get(img);
            // Returning true keeps receiving updates only for images tracked in the current
            // generation; images drawn earlier stop their updates.
            return gen != null && gen.intValue() >= visibleGen.intValue();
        }
    }
    
    private class ElementCursor
    {
        private final Widget[] baseElements;
        private final Widget[] topElements;
        private Widget baseNext;
        private Widget topNext;
        private Widget last;
        private int baseIndex;
        private int topIndex;
        
        public ElementCursor(ElementLayer base, ElementLayer top)
        {
            this.baseElements = ElementLayer.elementsOf(base);
            this.topElements = ElementLayer.elementsOf(top);
            // Reading index 0 of each array relies on the spare null slot ElementLayer keeps at
            // the end, so an empty layer yields null here instead of failing.
            this.baseNext = baseElements[baseIndex];
            this.topNext = topElements[topIndex];
        }
        
        /**
         * Removes the last returned element from the scene.
         */
        public void removeLast()
        {
            if (last != null)
            {
                // removeElement takes the scene lock again; this is reentrant because the render
                // loop already holds it.
                boolean removed = removeElement(last);
                // Removal shifts the later elements left by one, so the index steps back once to
                // land on the element that moved into the removed slot.
                if (removed)
                    stepBack(last.isTopLayer());
                last = null;
            }
        }
        
        private final void stepBack(boolean top)
        {
            // The cursor keeps its own copy of the next element, so after stepping back the
            // element that shifted into place can still be skipped or repeated; only the index is
            // corrected here.
            if (top)
                topIndex--;
            else
                baseIndex--;
        }
        
        public boolean hasNext()
        {
            return baseNext != null || topNext != null;
        }

        public Widget next()
        {
            if (topNext == null)
                return nextBase();
            else if (baseNext == null)
                return nextTop();
            
            // Merges the two depth-sorted layers into one paint order; on equal depth the base
            // element comes first, so top-layer elements paint over it.
            return baseNext.getDepth() <= topNext.getDepth() ? nextBase() : nextTop();
        }
        
        private final Widget nextBase()
        {
            Widget next = baseNext;
            // Advancing reads the slot after the current one; the null slot kept free by isFull
            // ends each layer, so no bounds check is made.
            if (next != null)
                baseNext = baseElements[++baseIndex];
            last = next;
            return next;
        }
        
        private final Widget nextTop()
        {
            Widget next = topNext;
            if (next != null)
                topNext = topElements[++topIndex];
            last = next;
            return next;
        }
    }

    private class ElementLayer
    {
        private Widget[] elements;
        private int count;
        
        public ElementLayer(int initialCapacity)
        {
            elements = new Widget[initialCapacity];
        }

        public void clear()
        {
            for (int i = 0; i < count; i++)
            {
                // Clearing removes the byName entry under each element's group name, not its own
                // name, so group owners registered through createNamed are dropped while
                // individually named elements may stay in byName.
                String gid = elements[i].getGroup();
                if (gid != null)
                    byName.remove(gid);
                elements[i] = null;
            }
            count = 0;
        }
        
        final void removeGroup(String groupName)
        {
            for (int i = 0; i < count; i++)
            {
                String existing = elements[i].getGroup();
                if (existing != null
                     && existing.equals(groupName))
                {
                    removeAt(i);
                    // The element after the removed one now sits at i, so i is stepped back to
                    // test that slot too.
                    i--;
                }
            }
        }
        
        final boolean remove(Widget se)
        {
            for (int i = 0; i < count; i++)
            {
                if (elements[i] == se)
                {
                    removeAt(i);
                    return true;
                }
            }
            return false;
        }

        private final void removeAt(int index)
        {
            Widget se = elements[index];
            if (se.getName() != null)
                byName.remove(se.getName());            
            
            // Shifts the tail left to close the gap, then nulls the old last slot so the array
            // keeps its null terminator after count elements.
            if (index < count - 1)
                System.arraycopy(elements, index + 1, elements,
                        index, count - 1 - index);
            elements[count - 1] = null;
            count--;
            se.setScene(null);
            se.onRemoved();
        }
        
        public void add(Widget se, boolean sort)
        {
            // Throws instead of growing; the capacity set in the constructor is a hard limit.
            if (isFull())
                throw new RuntimeException(new StringBuffer(StringTable.get(771))
                        .append(count).toString());
            
            String gid = se.getGroup();
            // Grouped elements may only be added after their group is registered in byName,
            // because rendering removes any element whose group cannot be found.
            if (gid != null && !byName.containsKey(gid))
                throw new RuntimeException(new StringBuffer(StringTable.get(791))
                    .append(se.getGroup()).append(StringTable.get(809)).append(se.getName())
                    .append(StringTable.get(824)).toString());
            
            se.setScene(SceneView.this);
            elements[count++] = se;
            if (sort)
                sort();
            // The name is registered after sorting, so a full-layer or missing-group exception
            // leaves byName unchanged.
            if (se.getName() != null)
                byName.put(se.getName(), se);
        }
        
        private final void sort()
        {
            Arrays.sort(this.elements, 0, count);
        }
        
        public boolean isFull()
        {
            // The last array slot is never filled, so it stays null and ends the ElementCursor
            // scan; a layer built with capacity n holds at most n - 1 elements, and the top layer
            // of a 1000-capacity scene holds 100.
            return count == (elements.length - 1);
        }
        
        static Widget[] elementsOf(ElementLayer layer)
        {
            return layer.elements;
        }
        
        static void sortLayer(ElementLayer layer)
        {
            layer.sort();
        }
    }
    
    private static class DefaultFilter implements ElementFilter 
    {
        private DefaultFilter()
        {            
        }
        
        public boolean accept(Object o)
        {
            if (o instanceof Widget)
                return ((Widget)o).isInteractive();
            
            return false;
        }
    }

    private static class ValueFilter implements ElementFilter
    {
        private final Object value;
        
        public ValueFilter(Object value)
        {
            this.value = value;
        }
        
        public boolean accept(Object o)
        {
            if (o instanceof Widget)
            {
                Object v2 = ((Widget)o).getValue(); 
                // A null value matches elements whose value is also null.
                if (v2 == value || value != null && value.equals(v2))
                    return true;
            }
            return false;
        }        
    }
}
