import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;

/**
 * Popup list shown under its owner widget. The highlighted item follows the mouse and the arrow
 * and page keys; a click or Enter picks it: the list closes and its listener gets an action whose
 * command is the chosen item (null when Enter is pressed with nothing highlighted). Escape closes
 * it without telling anyone.
 */
public class SearchableList extends Widget implements KeyListener {

    /** Rows shown at once; more items scroll. */
    private static final int VISIBLE_ROWS = 8;

    /** True while the list is shown. */
    public boolean open;
    /** The highlighted item, -1 for none. */
    public int selectedIndex = -1;
    /** The text the items were filtered by; the part of an item that matches it is marked. */
    public String filter;

    private final Widget owner;
    private final ActionListener listener;
    private String[] descriptions;
    private String[] items;
    private int fontSize = 12;
    private Font font;
    private boolean ignoreKeys;
    private boolean skipKeys;
    private int first;
    private SceneView keyView;
    private Color background = Color.white;
    private Color borderColor = new Color(126, 143, 171);
    private Color textColor = Color.black;
    private Color matchColor = new Color(0, 0, 160);
    private Color selectedBackground = new Color(51, 102, 204);
    private Color selectedText = Color.white;

    /**
     * @param owner the widget the list opens under
     * @param descriptions per item the name of its icon, or null
     * @param items the texts to choose from
     * @param listener told of each pick
     */
    public SearchableList(Widget owner, String[] descriptions, String[] items, ActionListener listener) {
        super(Integer.MAX_VALUE);
        this.owner = owner;
        this.listener = listener;
        setItems(descriptions, items);
    }

    public void setFontSize(int size) {
        this.fontSize = size;
        this.font = null;
    }

    /** True: the rest of the key stroke that opens the list (e.g. its Enter release) is ignored. */
    public void setIgnoreKeys(boolean ignoreKeys) {
        this.ignoreKeys = ignoreKeys;
    }

    /** Replaces the items; the highlighted item stays highlighted while it is still there. */
    public void setItems(String[] descriptions, String[] items) {
        String old = getSelectedItem();
        this.descriptions = descriptions;
        this.items = items == null ? new String[0] : items;
        this.selectedIndex = -1;
        this.first = 0;
        for (int i = 0; old != null && i < this.items.length; i++) {
            if (old.equals(this.items[i])) {
                select(i);
                break;
            }
        }
        if (open)
            place();
        update();
    }

    public String[] getItems() {
        return items;
    }

    /** The highlighted item, or null. */
    public String getSelectedItem() {
        return selectedIndex >= 0 && selectedIndex < items.length ? items[selectedIndex] : null;
    }

    /** Highlights the item equal to the text, case ignored; none when no item is. */
    public void selectItem(String text) {
        int found = -1;
        for (int i = 0; text != null && i < items.length; i++) {
            if (items[i].equalsIgnoreCase(text)) {
                found = i;
                break;
            }
        }
        select(found);
    }

    /** Shows the list under its owner, centred on it, or closes it when it has no items. */
    public void openAtCenter() {
        SceneView view = owner.getSceneView();
        if (items.length == 0 || view == null) {
            close();
            return;
        }
        if (!open) {
            skipKeys = ignoreKeys;
            keyView = view;
            view.addKeyListener(this);
        }
        open = true;
        select(selectedIndex);
        place();
        if (getSceneView() != view)
            view.addTop(this);
        update();
    }

    /** Hides the list; nothing stays highlighted. */
    public void close() {
        open = false;
        selectedIndex = -1;
        if (keyView != null) {
            keyView.removeKeyListener(this);
            keyView = null;
        }
        SceneView view = getSceneView();
        if (view != null) {
            view.removeElement(this);
            view.repaint();
        }
    }

    /** Below the owner, or above it when the scene has no room below. */
    private final void place() {
        Location c = owner.getLocation();
        int h = getHeight();
        int y = c.y + owner.getHeight() / 2 + h / 2;
        SceneView view = owner.getSceneView();
        if (view != null && y + h / 2 > view.getSceneHeight() && c.y - owner.getHeight() / 2 - h >= 0)
            y = c.y - owner.getHeight() / 2 - h / 2;
        setLocation(new Location(c.x, y));
    }

    private final void select(int index) {
        selectedIndex = index >= items.length ? -1 : index;
        if (selectedIndex >= 0 && selectedIndex < first)
            first = selectedIndex;
        else if (selectedIndex >= first + VISIBLE_ROWS)
            first = selectedIndex - VISIBLE_ROWS + 1;
        update();
    }

    /** Closes the list and tells the listener of the item at the index, or of none. */
    private final void pick(int index) {
        String item = index >= 0 && index < items.length ? items[index] : null;
        close();
        if (listener != null)
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, item));
    }

    private final Font getFont() {
        if (font == null)
            font = FontFactory2.getFont(false, false, fontSize);
        return font;
    }

    private final int rowHeight() {
        return Toolkit.getDefaultToolkit().getFontMetrics(getFont()).getHeight() + 4;
    }

    /** The item index at a local point, or -1. */
    private final int rowAt(Point2D p) {
        if (p.getX() < 0 || p.getX() >= getWidth() || p.getY() < 1)
            return -1;
        int row = (int)((p.getY() - 1) / rowHeight());
        return row < VISIBLE_ROWS && first + row < items.length ? first + row : -1;
    }

    public boolean isTopLayer() {
        return true;
    }

    public boolean isInteractive() {
        return true;
    }

    /** A click on the list leaves the focus with its owner. */
    public boolean acceptsFocus() {
        return false;
    }

    /** At least as wide as the owner, wide enough for the longest item and its icon. */
    public int getWidth() {
        FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(getFont());
        int w = 0;
        for (int i = 0; i < items.length; i++)
            w = Math.max(w, fm.stringWidth(items[i]));
        return Math.max(owner.getWidth(), w + 10 + (descriptions != null ? rowHeight() : 0));
    }

    public int getHeight() {
        return Math.min(items.length, VISIBLE_ROWS) * rowHeight() + 2;
    }

    protected void render(PaintContext pc) {
        Graphics2D g = pc.getGraphics();
        int w = getWidth(), h = getHeight(), rh = rowHeight();
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        int textX = descriptions != null ? rh + 4 : 5;
        for (int r = 0; r < VISIBLE_ROWS && first + r < items.length; r++) {
            int i = first + r, y = 1 + r * rh, baseline = y + 2 + fm.getAscent();
            if (i == selectedIndex) {
                g.setColor(selectedBackground);
                g.fillRect(1, y, w - 2, rh);
            }
            if (descriptions != null && i < descriptions.length && descriptions[i] != null
                    && getSceneView() != null) {
                CachedImage icon = getSceneView().getStage().loadImage(StringTable.get(370) + descriptions[i]);
                if (icon != null && icon.getImage() != null)
                    g.drawImage(icon.getImage(), 3, y + 1, rh - 2, rh - 2, pc.getObserver(icon));
            }
            String s = items[i];
            // the typed part of the item is drawn in the match colour
            int n = filter != null && s.toLowerCase().startsWith(filter.toLowerCase()) ? filter.length() : 0;
            g.setColor(i == selectedIndex ? selectedText : matchColor);
            g.drawString(s.substring(0, n), textX, baseline);
            g.setColor(i == selectedIndex ? selectedText : textColor);
            g.drawString(s.substring(n), textX + fm.stringWidth(s.substring(0, n)), baseline);
        }
        g.setColor(borderColor);
        g.drawRect(0, 0, w - 1, h - 1);
    }

    /** Moving highlights the item under the mouse, a release picks it, the wheel scrolls. */
    public void handleMouse(MouseEvent e) {
        if (e instanceof MouseWheelEvent) {
            first = Math.max(0, Math.min(items.length - VISIBLE_ROWS, first + ((MouseWheelEvent)e).getWheelRotation()));
            update();
            return;
        }
        int row = rowAt(toLocal(e.getX(), e.getY()));
        if (row < 0)
            return;
        if (e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_DRAGGED)
            select(row);
        else if (e.getID() == MouseEvent.MOUSE_RELEASED)
            pick(row);
    }

    public void keyPressed(KeyEvent e) {
        if (!ownerHasKeys())
            return;
        skipKeys = false;
        int last = items.length - 1;
        switch (e.getKeyCode()) {
        case KeyEvent.VK_UP: select(Math.max(0, selectedIndex - 1)); break;
        case KeyEvent.VK_DOWN: select(Math.min(last, selectedIndex + 1)); break;
        case KeyEvent.VK_PAGE_UP: select(Math.max(0, selectedIndex - VISIBLE_ROWS)); break;
        case KeyEvent.VK_PAGE_DOWN: select(Math.min(last, selectedIndex + VISIBLE_ROWS)); break;
        case KeyEvent.VK_ESCAPE: close(); break;
        // the Enter that picks on release is used up, so the scene's editor does not insert it
        case KeyEvent.VK_ENTER: e.consume(); break;
        default: break;
        }
    }

    /** Enter picks on release, after the owner's own listeners have seen the list open. */
    public void keyReleased(KeyEvent e) {
        if (ownerHasKeys() && !skipKeys && e.getKeyCode() == KeyEvent.VK_ENTER)
            pick(selectedIndex);
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Keys reach the list only while its owner, or the widget the owner is a part of (a token
     * field's editor panel), may take input, as they reach the owner.
     */
    private final boolean ownerHasKeys() {
        return keyView == null || keyView.canFocus(owner)
            || owner instanceof ItemPanel && keyView.canFocus(((ItemPanel)owner).content);
    }
}
