/*
 * Shows editable text whose raw content, caret and selection live in a CaretTextField, while a
 * FontFactory2 editor lays out and paints a marked-up copy of it. Every change from setText,
 * focus, mouse or keys ends in refresh, which fits the editor to the width and rebuilds the shown
 * text with selection and caret markers and regex replacements, keeping the scroll offset. render
 * draws background and border, places the editor view in device pixels, paints it with the scale
 * removed, and passes editor edits to the change listener. A scroll bar popup made by init sits
 * beside the text and is shown only while the editor's scroll bar is enabled. Keys arrive by
 * registering on the scene view between focusGained and focusLost; vertical navigation is handled
 * here and each key event then goes to an optional delegate.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Set;

import javax.swing.event.ChangeEvent;

public class CaretTextField2 extends Widget implements KeyListener
    {

    /**
     * A text container with its own editor; a height of -1 is set by autoLayout.
     */
    public CaretTextField2(int z, ResourceLoader res, SceneView scene, String name, int w, int h)
        {
        // Passes a new FontFactory2 and then calls init, which the seven-argument constructor does
        // not, so callers of that one must call init themselves before the popup exists.
        this(z,res,scene,name,w,h,new FontFactory2());
        init();
        }

    /**
     * Shows the given editor component; init() lays it out.
     */
    public CaretTextField2(int z, ResourceLoader res, SceneView scene, String name, int w, int h, FontFactory2 editor)
        {
        super(z,name);
        this.resources = res;
        this.scene = scene;
        this.editor = editor;
        // The input starts empty; its text, caret and selection are what refresh turns into the
        // editor's display text.
        this.input = new CaretTextField("",scene);
        this.width = w;
        this.height = h;
        this.borderWidth = 1;
        this.borderColor = new Color(133,150,174);
        this.backgroundColor = Color.white;
        // With empty arrays applyReplacements returns text unchanged until callers fill these
        // public fields.
        this.patterns = new String[0];
        this.replacements = new String[0];
        input.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        input.setFont(FontFactory2.getFont(false,false,editor.style.fontSize));
        }

    /** Creates the scroll bar popup and shows the text. */
    public void init()
        {
        // The popup is made before refresh because setWidth, run inside refresh, reserves scroll
        // bar room only once a popup exists.
        getPopup(scene);
        refresh();
        }

    /** The popup with the scroll bar, while the text overflows. */
    public Widget getPopup()
        {
        // null both before init and while the text fits without scrolling.
        return isPopupEnabled()?popup:null;
        }

    public boolean isInteractive()
        {
        return true;
        }

    /** Font size and colours of the text. */
    public FontFactory2.Style getStyle()
        {
        return editor.style;
        }

    public void setText(String text)
        {
        input.setText(text);
        refresh();
        // autoLayout refreshes again after changing the height, so with autoSize set each setText
        // refreshes twice.
        if(autoSize)autoLayout();
        }

    public void setTextColor(Color color)
        {
        editor.style.textColor = color;
        refresh();
        }

    /** Colour of the caret and the selection. */
    public void setAccentColor(Color color)
        {
        editor.style.accentColor = color;
        refresh();
        }

    public void setStyleIndex(int styleIndex)
        {
        this.styleIndex = styleIndex;
        }

    public void setLetterCase(boolean letterCase)
        {
        this.letterCase = letterCase;
        }

    /** Sets the height to that of the laid out text. */
    public void autoLayout()
        {
        // Content height plus the border on both sides: content 40 with borderWidth 1 gives 40 +
        // (1 << 1) = 42.
        this.height = editor.getContentHeight() + (borderWidth << 1);
        refresh();
        }

    /** true makes setText fit the height to the text. */
    public void setAutoSize(boolean autoSize)
        {
        this.autoSize = autoSize;
        }

    private final ResourceLoader resources;
    private final SceneView scene;
    private int styleIndex;
    private boolean letterCase;
    private boolean autoSize;

    public Widget getPopup(SceneView sceneView)
        {
        if(popup==null)
            {
            // The popup is as tall as the field inside its borders, and its width of 17 fits in
            // the 18 pixels setWidth reserves; setWidth is re-run below so the editor narrows now
            // that a popup exists.
            popup = new ComponentWrapper(getDepth(),sceneView,getName() + StringTable.get(636),17,this.getHeight() - (borderWidth << 1),this.editor.scroller.getScrollBar());
            popup.setGroup(getName());
            setWidth(getWidth());
            }
        return popup;
        }

    public FontFactory2 getEditor()
        {
        return this.editor;
        }

    public boolean isPopupEnabled()
        {
        // With no popup the scroll bar counts as off and no room is reserved; updateScroller runs
        // first so the enabled state matches the current content.
        if(popup==null)return false;
        editor.updateScroller();
        return editor.scroller.getScrollBar().isEnabled();
        }

    @Override
    protected void render(PaintContext ctx)
        {
        Graphics2D graphics = ctx.getGraphics();
        // Saved so the finally block can restore it after the editor paints under a narrower clip.
        Shape clip = graphics.getClip();
        int x = 0;
        int y =0;
        int w = this.width;
        int h =  this.height;
        AffineTransform graphicsTransform = ctx.getTransform();
        double sx = graphicsTransform.getScaleX();
        double sy = graphicsTransform.getScaleY();

        graphics.setColor(backgroundColor);
        graphics.fillRect(0,0,getWidth(),getHeight());
        graphics.setColor(borderColor);
        // Each pass draws one rectangle one pixel further in; borderWidth 2 draws at insets 0 and
        // 1.
        for(int i=0;i<borderWidth;i++)
            {
            graphics.drawRect(i,i,getWidth()-1-2*i,getHeight()-1-2*i);
            }


        // x and y take the transform's translation and w and h the field size times the scale, so
        // width 200 at scale 1.5 gives 300.
        if(!unscaled)
            {
            if(graphicsTransform!=null)
                {
                x += (int) graphicsTransform.getTranslateX();
                y += (int) graphicsTransform.getTranslateY();
                }
            w = (int) (this.width * sx);
            h = (int) (this.height * sy);
            Rectangle bnd = editor.view.getBounds();
            // Only a size change costs a setBounds and relayout; an unchanged size just moves the
            // editor.
            if(bnd.width==w && bnd.height==h)
                {
                editor.setLocation(x,y);
                }
            else
                {
                editor.view.setBounds(x,y,w,h);
                editor.relayout();
                }
            // The editor view gets its size in device pixels and paints its text scaled by that
            // size over the field's, so the scale is removed before painting it. The finally
            // block restores the scale so later rendering is not affected.
            graphics.scale(1.0 / sx, 1.0/ sy);
            }
        try {
            // The field area grown by the margins on each side, cut down to the current clip so
            // the editor stays inside the area already allowed.
            Rectangle r = new Rectangle(0 - marginX,0 - marginY,w + 2*marginX,h + 2*marginY);
            Rectangle bnd = graphics.getClip().getBounds();
            if(bnd!=null)r = r.intersection(bnd);
            graphics.setClip(r);
            editor.view.paint(graphics);
            }
        finally
            {

            if(!unscaled)
                {
                graphics.scale(sx,sy);
                }
            graphics.setClip(clip);
            // Runs in finally so it happens even if painting throws; the changed flag stays set
            // until a listener exists, then is cleared, the listener told, and the view committed.
            if(editor.isChanged() && super.changeListener!=null)
                {
                editor.setChanged(false);
                super.changeListener.stateChanged(new ChangeEvent(this));
                editor.view.commit();
                }

            }
        if(isHovered(ctx))
            {
            // A cursor given to setCursor wins over the input's text cursor set in the
            // constructor.
            ctx.setCursor(cursor != null ? cursor : input.getCursor());
            }



    }

    public String getText()
        {
        return input.getText();
        }

    public int getHeight()
        {

        return this.height;
        }

    public void setWidth(int width)
        {
        this.width = width;
        layoutPopup();
        // leave room for the scroll bar when it is shown
        int w = getWidth() - (isPopupEnabled()?18:0);
        getEditor().resize(w,getHeight());
        getEditor().setBounds(0,0,w,getHeight());
        getEditor().view.setBounds(0,0,w,getHeight());
        }

    public void layoutPopup()
        {
        if(this.popup==null)return;
        // y is borderWidth / 2 by integer division, so 0 for a border of 1.
        int x = getWidth()/2 - popup.getWidth()/2 - borderWidth;
        int y = borderWidth/2;
        if(popup!=null&&popup.getSceneView()!=null)popup.getSceneView().repaint();
        // The scroll bar is shown at full alpha (-1) while it is usable and hidden (alpha 0)
        // otherwise.
        if(this.isPopupEnabled())
            {
            popup.setLocation(new Location(0,x,y,1,0,-1,false));
            }
        else
            {
            popup.setLocation(new Location(0,x,y,1,0,0,false));
            }
        }

    public int getWidth()
        {
        return this.width;
        }

    private final CaretTextField getInput()
        {
        return this.input;
        }

    /**
     * The constructor always creates the input, so this returns true.
     */
    public boolean hasInput()
        {
        CaretTextField input = getInput();
        if(input!=null)return true;
        return false;
        }

    public void focusLost()
        {
        // Undoes focusGained: detaches the field, stops key listening and clears focused so
        // applyHighlight drops the caret marker.
        CaretTextField input = getInput();
        if(input!=null)
            {
            input.detachField();
            }
        Component w = getSceneView();
        if(w!=null)
            {
            w.removeKeyListener(this);
            }
        focused = false;

        refresh();
        }

    private boolean focused;

    public void focusGained()
        {
        CaretTextField input = getInput();
        if(input!=null)
            {
            input.attachField();
            }
        // Each addKeyListener call adds another registration, so focusGained and focusLost must
        // alternate or key events arrive more than once.
        getSceneView().addKeyListener(this);
        focused = true;
        refresh();
        }

    public void setCursor(Cursor cursor)
        {
        this.cursor = cursor;
        }

    public void handleMouse(MouseEvent event)
        {
        boolean leftButton = (event.getModifiers()&InputEvent.BUTTON1_MASK)!=0;
        // Both branches map the local point to a text offset and clamp it to the text, so offset
        // 57 in a 50-character text becomes 50.
        Point2D point = toLocal(event.getX(),event.getY());
        if(event.getID()==MouseEvent.MOUSE_DRAGGED)
            {
            int pos = editor.getOffsetAt((int) point.getX(),(int) point.getY(),false);
            pos = Math.max(0,Math.min(pos,input.getText().length()));
            event.consume();
            if(leftButton)
                {
                // Dragging calls input.moveCaret while a press calls setCaretPosition; a drag
                // consumes the event even without the left button but only refreshes with it.
                moveCaret(pos,false);
                refresh();
                }
            }
        else if(event.getID()==MouseEvent.MOUSE_PRESSED)
            {
            int pos = editor.getOffsetAt((int) point.getX(),(int) point.getY(),false);
            pos = Math.max(0,Math.min(pos,input.getText().length()));
            if(leftButton)
                {
                moveCaret(pos,true);
                }
            refresh();

            }
        }


    public boolean acceptsFocus()
        {
        return true;
        }

    private final void refresh()
        {
        setWidth(getWidth());
        this.getEditor().beginUpdate();
        // The offset is read before clearText and written back after, so rebuilding the text does
        // not jump the view back to the top.
        int scrollOffset = this.getEditor().view.getScrollOffset();
        this.getEditor().clearText();
        applyHighlight(input.getText());
        this.getEditor().view.setScrollOffset(scrollOffset);
        this.getEditor().endUpdate();
        update();
        editor.view.refreshLayout();
        if(popup!=null)popup.update();
        }

    // inserts the selection and caret markers into the displayed text
    private final void applyHighlight(String text)
        {
        int c = this.input.getCaretPosition();
        int s = this.input.getSelectionStart();
        int e = this.input.getSelectionEnd();

        // The caret marker needs the focused flag, the scene view reporting this widget focused,
        // and an offset from 0 to the text length.
        boolean caret = focused && getSceneView()!=null && getSceneView().isFocused(this) && (-1<c&&c<=text.length());
        boolean sel = (-1<s && s<e && e<=text.length());
        if(caret||sel)
            {
            if(!sel)
                {
                // -1 hooks are skipped by the loop below.
                s = e = -1;
                }
            // Without the caret only the selection hooks are used.
            if(!caret)c = -1;
            // Hooks are visited in the order s, c, e; each copies the text since the last hook and
            // then emits a marker. For "hello" with s=1, c=1, e=4: "h", selection start, caret
            // (the second hook 1 fails the s test as start is set), "ell", selection end, then
            // "o".
            int[] hooks = new int[]{s,c,e};
            int index = 0;
            boolean start = false;
            boolean end = false;
            boolean caretPending = true;
            StringBuilder result = new StringBuilder();
            for(int hook:hooks)
                {
                if(hook>-1)
                    {
                    // Replacements run per segment, so a pattern never matches across a marker.
                    result.append(applyReplacements(text.substring(index,hook)));
                    if(hook==s && !start)
                        {
                        start = true;
                        result.append(FontFactory2.SELECTION_START);
                        }
                    else if(hook==e && !end)
                        {
                        end = true;
                        result.append(FontFactory2.SELECTION_END);
                        }
                    else if(hook==c)
                        {
                        if(caretPending)
                            {
                            result.append(FontFactory2.CARET_MARK);
                            caretPending = false;
                            }
                        }
                    else
                        {
                        result.append(StringTable.get(620));
                        }
                    index = hook;
                    }
                }
            result.append(applyReplacements(text.substring(index)));
            this.editor.setText(result.toString(),false,false);
            this.editor.view.refreshLayout();
            return;
            }
        this.renderText(text);
        }

    private final void renderText(String text)
        {
        text = applyReplacements(text);
        getEditor().setText(text,false,false);
        }

    private final String applyReplacements(String text)
        {
        // Pairs apply in array order, each replaceAll output feeding the next; surplus entries of
        // the longer array are ignored. Patterns are regexes and replacements use replaceAll's
        // group syntax.
        for(int pair_index = 0;pair_index < Math.min(patterns.length,replacements.length); pair_index++)
            {
            text = text.replaceAll(patterns[pair_index],replacements[pair_index]);
            }
        return text;
        }
    private FontFactory2 editor;
    private CaretTextField input;
    /**
     * When true, render skips device-pixel placement and paints the editor without removing the
     * scale.
     */
    private boolean unscaled;
    private int height;
    private int width;
    /**
     * Extra clip room on each side of the editor view, used in render.
     */
    private int marginX;
    private int marginY;
    private Cursor cursor;
    /**
     * Matched by index with replacements.
     */
    public String[] patterns;
    public String[] replacements;
    private int borderWidth;
    private Color borderColor;
    private Color backgroundColor;
    private ComponentWrapper popup;

    @Override
    public void keyPressed(KeyEvent e)
        {
        // With shift held moveCaret is called with hard false, using input.moveCaret instead of
        // setCaretPosition.
        boolean shiftEvent = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
        int pos = -1;
        if(e.getKeyCode()==KeyEvent.VK_UP)
            {
            e.consume();
            Point ct = this.editor.getPreviousLinePoint();
            if(ct!=null)
                {
                pos = editor.getOffsetAt(ct.x, ct.y, true);
                moveCaret(pos, shiftEvent == false);
                }
            }
        else if(e.getKeyCode()==KeyEvent.VK_DOWN)
            {
            e.consume();
            Point ct = this.editor.getNextLinePoint();
            if(ct!=null)
                {
                pos = editor.getOffsetAt(ct.x, ct.y, false);
                moveCaret(pos, shiftEvent == false);
                }
            }
        else if(e.getKeyCode()==KeyEvent.VK_PAGE_UP)
            {
            e.consume();
            Point ct = this.editor.getPreviousLinePoint();
            if(ct!=null)
                {
                // Page moves use the adjacent line point shifted by one editor height. For
                // example, with a height of 200 and a line at y=450, the target is y=250, and y=650 for Page Down.
                pos = editor.getOffsetAt(ct.x, ct.y-editor.getHeight(), true);
                moveCaret(pos, shiftEvent == false);
                }
            }
        else if(e.getKeyCode()==KeyEvent.VK_PAGE_DOWN)
            {
            e.consume();
            Point ct = this.editor.getNextLinePoint();
            if(ct!=null)
                {
                pos = editor.getOffsetAt(ct.x, ct.y+editor.getHeight(), false);
                moveCaret(pos, shiftEvent == false);
                }
            }
        // Every key refreshes, handled or not, and the delegate then receives the event, including
        // ones consumed above.
        refresh();
        if(delegateListener!=null)delegateListener.keyPressed(e);
        }

    private final void moveCaret(int pos, boolean hard)
        {
        // A negative offset puts the caret at 0 whatever hard is.
        if(pos>-1)
            {
            if(hard)
                {
                this.input.setCaretPosition(pos);
                }
            else
                {
                this.input.moveCaret(pos);
                }
            }
        else
            {
            this.input.setCaretPosition(0);
            }
        }

    @Override
    public void keyReleased(KeyEvent e)
        {
        if(delegateListener!=null)delegateListener.keyReleased(e);
        // Here the delegate runs before the refresh, so that refresh shows what it changed;
        // keyTyped does not refresh and leaves that to keyReleased.
        refresh();
        }

    @Override
    public void keyTyped(KeyEvent e)
        {
        if(delegateListener!=null)delegateListener.keyTyped(e);
        }


    @Override
    public void update()
        {
        super.update();
        }

    @Override
    public void gatherChildren(Set set) {
    }

    /**
     * May be null; each key method checks before forwarding.
     */
    private KeyListener delegateListener;
    public void setDelegate(KeyListener listener)
        {
        this.delegateListener = listener;
        }
    }
