/*
 * Shows the chosen item of a list as a box with text and an icon, and opens a SearchableList popup
 * for picking another item. The popup is built on first use with this object as its action
 * listener, so a pick comes back through actionPerformed. actionPerformed matches the pick against
 * items, updates selectedIndex and the cached font, then sends a fresh event from this widget to
 * every registered ActionListener. setScene keeps keyboard input attached to the current scene so
 * that navigation keys can also open the popup.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.event.EventListenerList;

/**
 * Component that renders a selectable drop down list with given item descriptions
 *
 */
public class DropDownList extends Widget implements
 		ActionListener, KeyListener {

	public int width;
	public int height;
	
	private final ResourceLoader resources;
	private EventListenerList listeners;
	/**
	 * May hold any value: render and getSelectedItem check the bounds themselves, and an index
	 * outside 0..items.length-1 shows empty text.
	 */
	private int selectedIndex;
	private String[] items;
	private int borderWidth;
	private Color borderColor;
	private Color background;
	private Color selectedBackground;
	private Color textColor;
	private Color[] gradient;
	private Color shadowColor;
	private Color highlightColor;
	private Color arrowColor;
	private int fontSize = 12;
	private int fontStyle = Font.PLAIN;
	/**
	 * A negative ascent or a null font means the text metrics are not yet known, and render then
	 * computes them on first paint.
	 */
	private int ascent = -1;
	private Font font;
	/**
	 * Built on the first showPopup call and reused after that.
	 */
	private SearchableList popup = null;
	private final String[] descriptions;
	private boolean enabled;
	private boolean leftAligned;
	

	/**
	 * Public constructor
	 * @param name
	 * @param depth
	 */
	public DropDownList(String name,
			int depth,
			int selectedIndex,
			String[] items,
			String[] descriptions,
			ResourceLoader resources) {
		super(depth, name);
		this.listeners = new EventListenerList();
		this.descriptions = descriptions;
		this.resources = resources;
		this.items = items;
		this.selectedIndex = selectedIndex;
		this.borderWidth = 1;
		
		this.borderColor = new Color(126, 143, 171);
		this.background = Color.WHITE;
		this.textColor = Color.BLACK;
		this.shadowColor = new Color(112, 112, 112);
		this.arrowColor = Color.BLACK;
		this.highlightColor = Color.WHITE;
		Color[] gradc = new Color[4];
		gradc[0] = new Color(242, 242, 242);
		gradc[1] = new Color(235, 235, 235);
		gradc[2] = new Color(219, 219, 219);
		gradc[3] = new Color(207, 207, 207);
		this.gradient = gradc;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	public int getWidth() {
		return width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	public int getHeight() {
		return height;
	}

	
	public boolean isInteractive() {
		return true;
	}
	
	
	public void handleMouse(MouseEvent e) {
		// Only real release events toggle the popup.
		if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			showPopup(false);
		}
	}
	
	
	/**
	 * Toggles the popup. ignoreKeys is applied only when the popup is built, so whichever opens it
	 * first (mouse passes false, keys pass true) sets that flag for every later opening.
	 */
	private final void showPopup(boolean ignoreKeys) {
		if (popup == null) {
			popup = new SearchableList(this,
					this.descriptions,
					this.items,
					this);
			popup.setIgnoreKeys(ignoreKeys);
			popup.setFontSize(fontSize);
		}
		if (!popup.open) {
			// Copies the current index in before opening, so the popup starts at the item that is
			// already selected.
			popup.selectedIndex = this.selectedIndex;
			popup.openAtCenter();
		} else {
			popup.close();
		}
	}
	

	protected void render(PaintContext p) {
		Graphics g = p.getGraphics();
		// selectedBackground is used only when it is set and the scene reports that this widget
		// can take focus; otherwise the plain background is used.
		Color c = 
			selectedBackground != null &&
				getSceneView() != null && getSceneView().canFocus(this)?
				selectedBackground :
				background;
		g.setColor(c);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(borderColor);
		/*
		 * draw border
		 */
		for (int i = 0; i < borderWidth; i++) {
			// Each pass draws a rectangle one pixel further in, so borderWidth 1 draws a single
			// outline at offset 0.
			g.drawRect(i, i, getWidth()-i, getHeight()-i);
		}
		String indexText = 
			(selectedIndex > -1 && 
			 selectedIndex < items.length)?
			items[selectedIndex] :
			"";
		// With a description for the selected index, the icon resource name is a table prefix
		// followed by that description; without one, a fixed table string is used.
		String suffix = 
			descriptions != null && (
			selectedIndex > -1 && selectedIndex < descriptions.length)?
			StringTable.get(370) + 
			descriptions[selectedIndex] : 
			StringTable.get(993);

		CachedImage icon = resources.loadImage(suffix);
		
		// Metrics are computed once here; after that, only a selection change in actionPerformed
		// or selectIndex recomputes them.
		if (ascent < 0 || font == null) {
			updateFont(indexText);
		}
		/*
		 * Invoke shared drawing
		 */
		int height = getHeight();
		DropDownRenderer.draw(
				g,
				getWidth(), 
				height, 
				icon, 
				getSceneView(), 
				textColor, 
				font, 
				ascent, 
				indexText, 
				shadowColor,
				highlightColor,
				borderWidth,
				gradient,
				arrowColor);
	}

	/**
	 * Calculate new font + text height
	 * 
	 * @param string
	 */
	private final void updateFont(String string) {
		font = WrappedLabel.createFont(string, fontSize, fontStyle, getWidth(), null);
		FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
		ascent = metrics.getAscent();
		ascent = getHeight();
		ascent = metrics.getHeight();
	}


	public void actionPerformed(ActionEvent event) {
		/*
		 * Update the selection value
		 */
		String selected = event.getActionCommand();
		// A null command returns at once, so listeners are not notified.
		if (selected == null) {
			return;
		}
		// The first matching item wins when items repeat. If nothing matches, the index stays the
		// same, but listeners are still notified below.
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(selected)) {
				this.selectedIndex = i;
				updateFont(this.items[selectedIndex]);
				update();
				break;
			}
		}
		/*
		 * Then notify listeners
		 */
		Object[] a = listeners.getListenerList();
		// EventListenerList stores listeners as (class, listener) pairs. Stepping back by 2 from
		// length-2 visits each pair, newest first, with a[i] as the class and a[i+1] as the
		// listener.
		for (int i = a.length-2; i>=0; i-=2) {
			// The class is looked up from its name once and kept in the static field, so this
			// check and addActionListener compare the same Class object.
			if (a[i] == (listenerClass == null ?
					(listenerClass = classForName(StringTable.get(312))) : listenerClass)) {
				((ActionListener)a[i+1]).actionPerformed(
						new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED,
						null));
			}          
		}
	}
	
    static Class listenerClass;
    static Class classForName(String s) {
    	try {
    		return Class.forName(s);
    	} catch (ClassNotFoundException e) {
    		// Turns the checked lookup failure into an unchecked error, so callers need no try
    		// block.
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }
	
	public void addActionListener(ActionListener l) {
		listeners.add(listenerClass == null ?
				(listenerClass = classForName(StringTable.get(312))) : listenerClass, l);
	}
	
	/**
	 * Accepts only 0..items.length-1, so an empty items array always throws.
	 */
	public void selectIndex(int index) {
		if (index >= 0 && index < items.length) {
			this.selectedIndex = index;
			updateFont(this.items[selectedIndex]);
			update();
		} else {
			throw new IllegalArgumentException(StringTable.get(23694));
		}
	}

	/**
	 * Set the optional font size
	 * @param i
	 */
	public void setFontSize(int i) {
		fontSize = i;
		if (popup != null) {
			popup.setFontSize(i);
		}
	}
	
	public void gatherChildren(Set set) {
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public String getSelectedItem() {
		if (selectedIndex >= 0 && selectedIndex < items.length) {
			if (items.length > 0) {
				return items[selectedIndex];
			}
		}
		return null;
	}
	
	public String[] getItems() {
		return items;
	}

	public void setEnabled(boolean e) {
		this.enabled = e;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void keyPressed(KeyEvent e) {
		handleKey(e);
	}
	public void keyReleased(KeyEvent e) {
		handleKey(e);
	}
	public void keyTyped(KeyEvent e) {
		handleKey(e);
	}
	
	/**
	 * Works only when the scene lets this widget take focus. For typed events getKeyCode is
	 * VK_UNDEFINED, so in practice only press and release open the popup. A release after a press
	 * finds the popup already open and leaves it alone.
	 */
	public void handleKey(KeyEvent e) {
		if (getSceneView() != null && getSceneView().canFocus(this)) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER ||
					e.getKeyCode() == KeyEvent.VK_UP ||
					e.getKeyCode() == KeyEvent.VK_DOWN ||
					e.getKeyCode() == KeyEvent.VK_LEFT ||
					e.getKeyCode() == KeyEvent.VK_RIGHT ||
					e.getKeyCode() == KeyEvent.VK_PAGE_DOWN ||
					e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
				if (popup == null || !popup.open) {
					showPopup(true);
				}
			}
		}
	}
	
	public boolean hasMultipleItems() {
		if (items != null && items.length > 1) {
			return true;
		}
		return false;
	}


	public boolean isPopupShowing() {
		if (popup != null && popup.open) {
			return true;
		}
		return false;
	}


	public void setScene(SceneView view) {
		// The listener is taken off the old scene before switching, so key events from that scene
		// no longer reach this widget.
		if (getSceneView() != null) {
			getSceneView().removeKeyListener(this);
		}
		super.setScene(view);
		if (view != null) {
			view.addKeyListener(this);
		}
	}
	public void setSelectedBackground(Color c) {
		this.selectedBackground = c;
	}

	/** Kept for the element record; nothing reads it. */
	public void setLeftAligned(boolean b) {
		this.leftAligned = b;
	}
}
