/*
 * Embeds an AWT component in the scene and drives it by hand. render paints the component through
 * the scene's Graphics2D, either at the widget's fixed size or, when fixed size is off, resized
 * and placed in device pixels from the current transform, with a colored border and a 2-pixel
 * inset while focused. Mouse events from the scene view are translated into the component's space
 * and passed to its listeners, with processEvent on Alignable components as the fallback. Key
 * events pass on only while the scene view lets this wrapper focus, and focus changes attach,
 * detach, switch or sync the text components by their type.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.util.Set;

/**
 * Renders an AWT component to a Graphics2D and forwards mouse and key events to it.
 */
public class ComponentWrapper extends Widget implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ChildContainer {

    /**
     * When true, render paints the highlight background and border and shifts the component 2
     * pixels right.
     */
    private boolean focused = false;
    /**
     * Widget size in scene units; when not fixed-size, render multiplies it by the transform scale
     * to get the component's pixel size.
     */
    private final int width;
    private final int height;
    private final Component component;
    private final SceneView sceneView;
    /**
     * All three colors stay null until setColors is called.
     */
    private Color activeColor = null;
    private Color normalColor = null;
    private Color borderColor = null; 
    /**
     * True from the constructor; when false, render sizes and places the component in device
     * pixels on every frame.
     */
    private boolean fixedSize;

    public ComponentWrapper(int z, SceneView sceneView, String widgetName, int width, int height, Component component) {
        super(z, widgetName);
        this.sceneView = sceneView;
        this.width = width;
        this.height = height;
        this.component = component;
        // The component starts at the widget's size at its own origin, which is what fixed-size
        // rendering draws.
        component.setBounds(0,0,width, height);
        this.fixedSize = true;
        // The wrapper listens for keys on the scene view until unregisterListeners.
        sceneView.addKeyListener(this);
    }
    
    
    public void setFocusedState(boolean state) {
        this.focused = state;
        // While focused the component is made 4 pixels narrower than the widget, leaving room for
        // the 2-pixel shift and the border.
        this.component.setBounds(0,0, getWidth()-(state ? 4 : 0), getHeight());
    }
    
    /**
     * A null active color falls back to the normal one, so the focused highlight then looks the
     * same whether or not the scene view lets this wrapper focus.
     */
    public void setColors(Color normal, Color active, Color border) {
        this.normalColor = normal;
        this.activeColor = active == null ? normal : active;
        this.borderColor = border;
    }
    
    public void setFixedSize(boolean state) {
    	this.fixedSize = state;
    }
    
    protected void render(PaintContext ctx) {
        Graphics2D g2D = ctx.getGraphics();
        
        Shape oldClip = g2D.getClip();
        AffineTransform transform = ctx.getTransform();
        int tmpWidth = this.width;
        int tmpHeight = this.height;
        double sx = transform.getScaleX();
		double sy = transform.getScaleY();
        // Scale 1.5 and width 100 give a component 150 pixels wide, placed at the transform's
        // translation.
        if (!this.fixedSize) {
        	// set absolute coordinates 
        	tmpWidth = (int)(this.width * sx);
        	tmpHeight = (int)(this.height * sy);
        	Rectangle bounds = component.getBounds();
        	int tmpX = 0;
        	int tmpY = 0;
        	if (transform != null) {
        		tmpX = (int)transform.getTranslateX();
        		tmpY = (int)transform.getTranslateY();
        	}
        	// The component is resized only when its pixel size changed; otherwise it is only
        	// moved.
        	if (bounds.width != tmpWidth || bounds.height != tmpHeight) {
            	component.setBounds(tmpX, tmpY, tmpWidth, tmpHeight );
        	} else {
        		component.setLocation(tmpX, tmpY);
        	}
        	// Cancels the transform's scale so the component paints at its device-sized bounds
        	// without being scaled a second time.
        	g2D.scale(1/sx, 1/sy);
        }
        // The finally block undoes the shift, the scale and the clip, so the graphics state is
        // restored for later widgets even if paint throws.
        try {
	        if (focused) {
	            
	            // The active color shows only while the scene view accepts this wrapper as the
	            // focus holder.
	            if (getSceneView() != null && getSceneView().canFocus(this)) {
	                g2D.setColor(this.activeColor);
	            } else {
	                g2D.setColor(this.normalColor);
	            }
	            g2D.fillRect(0, 0, tmpWidth, tmpHeight);
	            g2D.setColor(this.borderColor);
	            g2D.drawRect(0, 0, tmpWidth, tmpHeight);
	            
	            // Moves the component's painting inside the border; undone in the finally block.
	            g2D.translate(2, 0);
	        }
	        // The clip is the component rectangle intersected with any clip already set, so
	        // painting stays inside both.
	        Rectangle r = new Rectangle(0, 0, tmpWidth, tmpHeight);
	        Rectangle r2 = g2D.getClip() == null ? null : g2D.getClip().getBounds();
	        if (r2 != null) {
	        	r = r.intersection(r2);
	        }
			g2D.setClip(r);
			component.paint(g2D);
        } finally {
	        if (focused) {
	        	g2D.translate(-2, 0);
	        }
	        if (!this.fixedSize) {
	        	g2D.scale(sx, sy);
	        }
	        g2D.setClip(oldClip);
        }
       
        // While hovered, the scene shows the wrapped component's own cursor.
        if (isHovered(ctx)) ctx.setCursor(this.component.getCursor());
    }
    
    public Component getComponent() {
        return this.component;
    }
    
    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }


    /**
     * A null translation drops the event. A click moves scene focus to this wrapper, then goes to
     * the component's mouse listeners; only a component with none, if it is Alignable, gets it
     * through processEvent.
     */
    public void mouseClicked(MouseEvent m) {
        final MouseEvent m2 = translateEvent(this.component, m);
        if (m2 == null) return;
        
        this.sceneView.setFocus(this); 
        
        MouseListener[] mls = component.getMouseListeners();
        // Cleared as soon as one listener exists, which turns off the processEvent fallback; the
        // same pattern runs in every mouse handler below.
        boolean fireAwt = true;
        for (int q = 0; q < mls.length; q++) {
            fireAwt = false;
            mls[q].mouseClicked(m2);
        }
        if (fireAwt) {
            if (component instanceof Alignable) ((Alignable)component).processEvent(m2);
        }
    }

    public void mouseEntered(MouseEvent m) {
        translateEvent(component, m);
    }

    public void mouseExited(MouseEvent m) {
        translateEvent(component, m);
    }

    /**
     * Press, click and release all move focus to this wrapper before the component sees the event.
     */
    public void mousePressed(MouseEvent m) {
        final MouseEvent m2 = translateEvent(component, m);
        if (m2 == null) return;
        
        this.sceneView.setFocus(this);
        
        MouseListener[] mls = component.getMouseListeners();
        boolean fireAwt = true;
        for (int q = 0; q < mls.length; q++) {
            fireAwt = false;
            mls[q].mousePressed(m2);
        }
        if (fireAwt) {
            if (component instanceof Alignable) ((Alignable)component).processEvent(m2);
        }
    }

    public void mouseReleased(MouseEvent m) {
        // Release and drag use the translation that also takes the drag origin; press, click, move
        // and wheel do not.
        final MouseEvent m2 = translateEvent(component, m, getDragOrigin());
        if (m2 == null) return;
        
        this.sceneView.setFocus(this);
        
        MouseListener[] mls = component.getMouseListeners();
        boolean fireAwt = true;
        for (int q = 0; q < mls.length; q++) {
            fireAwt = false;
            mls[q].mouseReleased(m2);
        }
        if (fireAwt) {
            if (component instanceof Alignable) ((Alignable)component).processEvent(m2);
        }
        
    }

    /**
     * Drag, move and wheel events are forwarded without changing focus.
     */
    public void mouseDragged(MouseEvent m) {
        final MouseEvent m2 = translateEvent(component, m, getDragOrigin());
        if (m2 == null) return;
        
        MouseMotionListener[] mls = component.getMouseMotionListeners();
        boolean fireAwt = true;
        for (int q = 0; q < mls.length; q++) {
            fireAwt = false;
            mls[q].mouseDragged(m2);
        }
        if (fireAwt) {
            if (component instanceof Alignable) ((Alignable)component).processEvent(m2);
        }
    }

    public void mouseMoved(MouseEvent m) {
        final MouseEvent m2 = translateEvent(component, m);
        if (m2 == null) return;
        
        MouseMotionListener[] mls = component.getMouseMotionListeners();
        boolean fireAwt = true;
        for (int q = 0; q < mls.length; q++) {
            fireAwt = false;
            mls[q].mouseMoved(m2);
        }
        if (fireAwt) {
            if (component instanceof Alignable) ((Alignable)component).processEvent(m2);
        }
    }
    
    /**
     * After this the wrapper gets no mouse, motion or key events from the scene view, so nothing
     * more reaches the component through it.
     */
    public void unregisterListeners() {
        this.sceneView.removeMouseListener(this);
        this.sceneView.removeMouseMotionListener(this);
        this.sceneView.removeKeyListener(this);
    }
    
    public void mouseWheelMoved(MouseWheelEvent m) {
        final MouseWheelEvent m2 = translateEvent(component, m);
        if (m2 == null) return;
        
        MouseWheelListener[] mls = component.getMouseWheelListeners();
        boolean fireAwt = true;
        for (int q = 0; q < mls.length; q++) {
            fireAwt = false;
            mls[q].mouseWheelMoved(m2);
        }
        if (fireAwt) {
            if (component instanceof Alignable) ((Alignable)component).processEvent(m2);
        }
    }

    /**
     * Every key event from the scene view arrives here; it is dropped unless the scene view lets
     * this wrapper focus.
     */
    public void keyPressed(KeyEvent e) {
        if (!this.sceneView.canFocus(this)) return;
        // The event object itself is changed so handlers see the component as its source.
        e.setSource(component);
        // An Alignable component handles keys through processEvent and its key listeners are not
        // called here; any other component gets each of its key listeners called in order.
        if (component instanceof Alignable) {
            ((Alignable)component).processEvent(e);
        } else {      
            KeyListener[] kls = this.component.getKeyListeners();
            for (int q = 0; q < kls.length; q++) {
                kls[q].keyPressed(e);
            }
        }
    }

    public void keyReleased(KeyEvent e) {
        if (!this.sceneView.canFocus(this)) return;
        e.setSource(component);
        if (component instanceof Alignable) {
            ((Alignable)component).processEvent(e);
        } else {            
            KeyListener[] kls = this.component.getKeyListeners();
            for (int q = 0; q < kls.length; q++) {
                kls[q].keyReleased(e);
            }
        }
    }

    public void keyTyped(KeyEvent e) {
        if (!this.sceneView.canFocus(this)) return;
        e.setSource(component);
        if (component instanceof Alignable) {
            ((Alignable)component).processEvent(e);
        } else {
            KeyListener[] kls = this.component.getKeyListeners();
            for (int q = 0; q < kls.length; q++) {
                kls[q].keyTyped(e);
            }
        }
    }
    
    
    public void gatherChildren(Set s) {
        // let the wrapped component add its own children.
        if (component instanceof ChildContainer) {
            ((ChildContainer)component).gatherChildren(s);
        }
    }

    /**
     * Caret fields, text field widgets, text area scroll panes and check boxes count as
     * interactive, and acceptsFocus returns the same answer.
     */
    public boolean isInteractive() {
        if (asCaretField() != null || asTextField() != null || asScrollPane() != null || component instanceof CheckBox) return true;
        return false;
    }
    
    /**
     * Each of these casts returns null for any other component type, so the focus hooks test for
     * null.
     */
    private final CaretTextField asCaretField() {
        return component instanceof CaretTextField ? (CaretTextField)component : null;
    }
    
    private final TextFieldWidget asTextField() {
        return component instanceof TextFieldWidget ? (TextFieldWidget)component : null;
    }

    private final TextAreaScrollPane asScrollPane() {
        return component instanceof TextAreaScrollPane ? (TextAreaScrollPane)component : null;
    }
    
    /**
     * Losing and gaining the focus run each hook that matches the component's type.
     */
    public void focusLost() {        
        // The hooks run in the order caret field, text field, scroll pane; focusGained uses the
        // same order with the opposite action.
        CaretTextField caretField = asCaretField();
        if (caretField != null) {
            caretField.detachField();
        }

        TextFieldWidget textField = asTextField();
        if (textField != null) {
            textField.syncFromAlternate();
        }
        
        TextAreaScrollPane scrollPane = asScrollPane();
        if (scrollPane != null) {
            scrollPane.syncFromAlternate();
        }
    }

    /**
     * Reports enabled regardless of the wrapped component's own enabled state.
     */
    public boolean isEnabled() {
        return true;
    }

    /** The wrappers that take input take the focus. */
    public boolean acceptsFocus() {
        return isInteractive();
    }
    
    public void focusGained() {        
        CaretTextField caretField = asCaretField();
        if (caretField != null) {
            caretField.attachField();
        }
        
        TextFieldWidget textField = asTextField();
        if (textField != null) {
            textField.switchToAlternate();
        }
        
        TextAreaScrollPane scrollPane = asScrollPane();
        if (scrollPane != null) {
            scrollPane.switchToAlternate();
        }
    }
    
    /**
     * Posting to the system event queue makes AWT dispatch the translated event later on the event
     * dispatch thread, instead of calling listeners here.
     */
    public void postToEventQueue(MouseEvent m) {
        final MouseEvent m2 = translateEvent(component, m);
        if (m2 == null) return;
        EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
        eq.postEvent(m2);
    }
}
