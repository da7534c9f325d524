/*
 * Paints a key in a bold font and its value in a plain one on a white panel of opacity alpha, and
 * lets the user type into the value. Gaining the focus registers this widget as key listener of
 * its scene view, kept in keyView; losing it unregisters and clears keyView, so a non-null keyView
 * also makes render draw the caret. Each edit goes through setValue, which calls update.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A key and its value drawn side by side on a translucent panel. While editing is enabled, a
 * click gives it the focus and typed characters edit the value; Backspace removes the last one.
 */
public class EditableText extends Widget implements KeyListener {

    private String key;
    private String value;
    /** Opacity of the panel, 0..1. */
    private final float alpha;
    private final ResourceLoader resources;
    /** Space around and between the texts. */
    private final int padding;
    private int width, height;
    private boolean editable = true;
    private int inputMode;
    private Color textColor = Color.black;
    private SceneView keyView;

    public EditableText(int z, String name, String key, String value, float alpha,
            ResourceLoader resources, int padding) {
        super(z, name);
        this.key = key;
        this.value = value;
        this.alpha = alpha;
        this.resources = resources;
        this.padding = padding;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** False makes the text read-only. */
    public void setEnabledState(boolean editable) {
        this.editable = editable;
        if (!editable && getSceneView() != null && getSceneView().getFocus() == this)
            getSceneView().clearFocus();
    }

    public boolean isEnabled() {
        return editable;
    }

    /** Kept for the element record; nothing reads it. */
    public void setInputMode(int inputMode) {
        this.inputMode = inputMode;
    }

    public void setTextColor(Color c) {
        this.textColor = c;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
        update();
    }

    public Object getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        update();
    }

    public boolean isInteractive() {
        return editable;
    }

    public boolean acceptsFocus() {
        return editable;
    }

    public void focusGained() {
        // keyView remembers the view the listener went to, so focusLost removes it from that same
        // view.
        keyView = getSceneView();
        if (keyView != null)
            keyView.addKeyListener(this);
        update();
    }

    public void focusLost() {
        if (keyView != null)
            keyView.removeKeyListener(this);
        keyView = null;
        update();
    }

    protected void render(PaintContext pc) {
        Graphics2D g = pc.getGraphics();
        // The float Color constructor throws outside 0..1, so alpha is clamped; 1.5 paints fully
        // opaque.
        g.setColor(new Color(1f, 1f, 1f, Math.max(0f, Math.min(1f, alpha))));
        g.fillRect(0, 0, width, height);
        g.setFont(FontFactory2.getFont(true, false, 12));
        FontMetrics fm = g.getFontMetrics();
        // Centres the text vertically: height 30, font height 15 and ascent 12 give a baseline at
        // (30-15)/2+12 = 19.
        int y = (height - fm.getHeight()) / 2 + fm.getAscent();
        g.setColor(textColor);
        String k = key == null ? "" : key;
        g.drawString(k, padding, y);
        int x = padding + fm.stringWidth(k) + padding;
        g.setFont(FontFactory2.getFont(false, false, 12));
        String v = value == null ? "" : value;
        g.drawString(v, x, y);
        if (keyView != null) {
            // fm still measures the bold key font, so the value width is taken from the plain
            // font's metrics; the caret spans the bold ascent and descent.
            x += g.getFontMetrics().stringWidth(v) + 1;
            g.drawLine(x, y - fm.getAscent(), x, y + fm.getDescent());
        }
    }

    public void keyPressed(KeyEvent e) {
        // Backspace is handled here because its character is a control character that keyTyped
        // skips; a null or empty value has nothing to remove.
        if (editable && e.getKeyCode() == KeyEvent.VK_BACK_SPACE && value != null && value.length() > 0)
            setValue(value.substring(0, value.length() - 1));
    }

    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        // Undefined and control characters, such as Enter or Tab, are not appended; a null value
        // counts as empty.
        if (editable && c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c))
            setValue((value == null ? "" : value) + c);
    }

    public void keyReleased(KeyEvent e) {
    }
}
