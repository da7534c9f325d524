import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.Vector;

public class FocusCycler implements KeyListener
{
	/**
	 * cycleOrder always holds the items in reverse order and is rebuilt whenever items changes.
	 */
	final Vector items, cycleOrder;
	final SceneView focusManager;
	java.beans.PropertyChangeListener pcl;

	public FocusCycler(Vector i, SceneView fm)
	{
		items = i;
		cycleOrder = new Vector(i);
		focusManager = fm;
		Collections.reverse(cycleOrder);
	}

	/**
	 * Puts the non-null widgets of link after i, or at the start when i is null; each null entry
	 * moves the slots of the entries before it back by one. A widget fills its slot when that slot
	 * holds null, else it is inserted in order right after i. Nothing happens when i is not in
	 * items.
	 */
	public void insertAfter(Widget i, Widget link[])
	{
		int n;
		if (i == null)
			n = 0;
		else
			n = items.indexOf(i) + 1;
		if (n == 0 && i != null)
			return;
		int offset = 0;
		for (int j = link.length - 1; j >= 0; j--)
		{
			if (link[j] == null)
			{
				offset++;
				continue;
			}
			if (!items.contains(link[j]))
				if (n + j - offset < items.size() && items.elementAt(n + j - offset) == null)
					items.setElementAt(link[j], n + j - offset);
				else
					items.insertElementAt(link[j], n);
		}
		cycleOrder.clear();
		cycleOrder.addAll(items);
		Collections.reverse(cycleOrder);
	}

	public void setChangeListener(java.beans.PropertyChangeListener p)
	{
		pcl = p;
	}

	public void keyReleased(java.awt.event.KeyEvent e)
	{
	}

	public void keyTyped(java.awt.event.KeyEvent e)
	{
	}

	public void keyPressed(java.awt.event.KeyEvent e)
	{
		// Tab key
		if (e.getKeyCode() == java.awt.event.KeyEvent.VK_TAB)
		{
			// Without Shift walk the reversed order, with Shift the item order
			Vector order;
			// Mask 0x40 is the extended Shift modifier.
			if ((e.getModifiersEx() & java.awt.event.InputEvent.SHIFT_DOWN_MASK) == 0)
				order = cycleOrder;
			else
				order = items;
			Widget i = focusManager.getFocus(), next;
			// A focused widget that consumes Tab keeps it, and focus does not move.
			if (i != null && i.consumesTab())
				return;
			if (!items.contains(i))
				return;
			next = null;
			int index = order.indexOf(i);
			// Searches onward from the slot after the current widget; when the current widget is
			// in the last slot, only the wrap-around search below runs.
			if (index < 0 || index >= order.size() - 1);
			else
				while (index++ < order.size() - 1 && next == null)
				{
					Widget j = (Widget) order.elementAt(index);
					if (j != null && i != j && j.getSceneView() != null && j.acceptsFocus())
					{
						next = j;
					} else if (j == null || j.getSceneView() == null)
					{
						// Null or detached widgets are removed from both lists and the index is
						// stepped back, so the entry that moves into the gap is checked.
						items.remove(j);
						cycleOrder.remove(j);
						index--;
					}
				}
			if (next == null)
			{
				// The wrap-around pass searches from slot 0; a removed entry steps k back, so the
				// entry that moves into its slot is checked.
				for (int k = 0; k >= 0 && (k < order.size() && next == null); k++)
				{
					Widget j = (Widget) order.elementAt(k);
					if (j != null && i != j && j.getSceneView() != null && j.acceptsFocus())
					{
						next = j;
					} else if (j == null || j.getSceneView() == null)
					{
						items.remove(j);
						cycleOrder.remove(j);
						k--;
					}
				}
			}
			if (next != null)
			{
				// the Tab is used up here, so the scene's editor does not also insert it
				e.consume();
				focusManager.setFocus(next);
				if (pcl != null)
					pcl.propertyChange(new PropertyChangeEvent(this, StringTable.get(24304), i, next));
				return;
			}
		}
	}
}
