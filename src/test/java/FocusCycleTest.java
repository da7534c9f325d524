/*
 * Checks that a FocusCycler listening for keys on a SceneView moves the scene's focus through its
 * list of widgets. Tab steps backwards through the list and Shift+Tab forwards, both wrapping at
 * the ends. Widgets that refuse focus are passed over, and widgets no longer in the scene are
 * dropped from the list. A widget that consumes Tab keeps the focus. A change listener sees each
 * old and new focus, and insertAfter adds widgets at a chosen place in the cycle.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** FocusCycler as the start uses it: Tab and Shift+Tab move the scene's focus. */
class FocusCycleTest {

    static class Field extends ColorBox {
        /**
         * Both flags are read on each Tab, so a test can change them between key presses and the
         * next step sees the change.
         */
        boolean focusable = true, keepsTab;

        Field(SceneView s, String name) {
            super(0, name, Color.RED, 10, 10);
            s.addTop(this);
        }

        public boolean acceptsFocus() {
            return focusable;
        }

        public boolean consumesTab() {
            return keepsTab;
        }
    }

    final SceneView s = new SceneView(null, 100, 100);
    final Field a = new Field(s, "a"), b = new Field(s, "b"), c = new Field(s, "c");
    /**
     * The test reads this Vector back after Tabs, so the cycler's removals and insertions show up
     * in it directly.
     */
    final Vector items = new Vector(Arrays.asList(a, b, c));
    final FocusCycler fc = new FocusCycler(items, s);

    Widget tab(boolean shift) {
        fc.keyPressed(new KeyEvent(s, KeyEvent.KEY_PRESSED, 0L, shift ? InputEvent.SHIFT_DOWN_MASK : 0,
                KeyEvent.VK_TAB, '\t'));
        return s.getFocus();
    }

    @Test
    void tabCyclesInReverseItemOrderAndShiftTabTheOtherWay() {
        // With focus on the last item c, a plain Tab goes to b and then a, and wraps to c;
        // Shift+Tab goes from c to a, then b, then c.
        s.setFocus(c);
        assertSame(b, tab(false));
        assertSame(a, tab(false));
        assertSame(c, tab(false));
        assertSame(a, tab(true));
        assertSame(b, tab(true));
        assertSame(c, tab(true));
    }

    @Test
    void skipsUnfocusableDropsDetachedAndKeepsTabWhenConsumed() {
        b.focusable = false;
        s.setFocus(c);
        assertSame(a, tab(false));
        // wrapping round, an unfocusable first slot is passed over
        b.focusable = true;
        c.focusable = false;
        assertSame(b, tab(false));
        c.focusable = true;
        // Once b is taken out of the scene, the next Tab from c lands on a, and b has been removed
        // from the shared item list.
        s.removeElement(b);
        s.setFocus(c);
        assertSame(a, tab(false));
        assertFalse(items.contains(b));
        a.keepsTab = true;
        assertSame(a, tab(false));
    }

    @Test
    void tabThatMovesTheFocusIsNotTypedIntoAField() {
        // The key goes through a real focused frame, so the text field would receive the tab
        // character if the cycler did not consume it.
        SceneView v = FramedScene.scene(null);
        Field f = new Field(v, "f");
        ComponentWrapper t = new ComponentWrapper(0, v, "t", 50, 20, new CaretTextField("ab", v));
        v.addTop(t);
        v.addKeyListener(new FocusCycler(new Vector(Arrays.asList(f, t)), v));
        v.setFocus(f);
        FramedScene.key(v, KeyEvent.VK_TAB, '\t');
        assertSame(t, v.getFocus());
        assertEquals("ab", ((CaretTextField)t.getComponent()).getText());
    }

    @Test
    void changeListenerGetsOldAndNewAndInsertAfterPlacesAfter() {
        Vector got = new Vector();
        fc.setChangeListener(e -> got.add(Arrays.asList(e.getOldValue(), e.getNewValue())));
        Field d = new Field(s, "d"), e = new Field(s, "e"), f = new Field(s, "f");
        // d goes in after c, the last item, so Shift+Tab from c reaches d and then wraps to a; the
        // listener records each change as a pair such as (c, d).
        fc.insertAfter(c, new Widget[] { d });
        s.setFocus(c);
        assertSame(d, tab(true));
        assertSame(a, tab(true));
        assertEquals(Arrays.asList(Arrays.asList(c, d), Arrays.asList(d, a)), got);
        // several after the last, and in the middle, keep their order
        fc.insertAfter(d, new Widget[] { e, f });
        fc.insertAfter(a, new Widget[] { new Field(s, "g"), new Field(s, "h") });
        assertEquals("[a, g, h, b, c, d, e, f]", items.stream().map(w -> ((Widget)w).getName()).toList().toString());
    }
}
