/*
 * Exercises SceneView input and bookkeeping through small Probe widgets: press, release and hover,
 * hit queries, focus, holds, the stats overlay, wrapping of AWT components, and text. Probe
 * records the ids of the mouse events it receives and counts focus changes, so a test can tell
 * which widget the scene routed to. Scenes come from ScenePaintTest, and mouse events are passed
 * straight to the scene's handlers without a window.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** SceneView mouse, focus, hold, stats, components and text, as callers use them. */
class SceneInputTest {

    /** A shape with a click value that records what reaches it. */
    static class Probe extends ShapeElement {
        final Vector ids = new Vector();
        boolean focusable;
        Widget popup;
        int gained, lost;

        /**
         * Each probe is a red 10 pixel square centred at (x, y) and is added to the scene on
         * construction. Its click value is the string form of value, or null when value is null.
         */
        Probe(SceneView s, int depth, String name, Object value, int x, int y) {
            super(depth, name, Color.RED, new Rectangle(10, 10), false, value == null ? null : value.toString());
            setLocation(new Location(x, y));
            s.addTop(this);
        }

        public void handleMouse(MouseEvent e) {
            // Records the event id, then leaves handling to ShapeElement.
            ids.add(Integer.valueOf(e.getID()));
            super.handleMouse(e);
        }

        /**
         * Focus is refused unless a test sets focusable.
         */
        public boolean acceptsFocus() {
            return focusable;
        }

        public void focusGained() {
            gained++;
        }

        public void focusLost() {
            lost++;
        }

        /**
         * The scene shows this widget while the probe is hovered; null means there is none.
         */
        public Widget getPopup() {
            return popup;
        }
    }

    static MouseEvent ev(SceneView s, int id, int x, int y) {
        // Unlike LabelTest.ev, this event carries a real id and the current time.
        return new MouseEvent(s, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
    }

    static SceneView scene() {
        return ScenePaintTest.scene(100, 100);
    }

    @Test
    void pressAndReleaseReportFrontValueToListeners() {
        SceneView s = scene();
        Probe back = new Probe(s, 0, "back", "v1", 50, 50);
        Probe front = new Probe(s, 1, "front", "v2", 52, 52);
        Vector got = new Vector();
        s.addActionListener(e -> got.add(e.getSource() + "=" + e.getActionCommand()));
        // Point (51, 51) lies in both squares, and front, with the higher depth, gets the click.
        s.mousePressed(ev(s, MouseEvent.MOUSE_PRESSED, 51, 51));
        s.mouseReleased(ev(s, MouseEvent.MOUSE_RELEASED, 51, 51));
        assertEquals(1, got.size());
        // The event source prints as the widget, so listeners receive front=v2, and back sees no
        // events at all.
        assertEquals(front + "=v2", got.get(0));
        assertTrue(front.ids.contains(Integer.valueOf(MouseEvent.MOUSE_RELEASED)));
        assertTrue(back.ids.isEmpty());
    }

    @Test
    void aClickOnAWidgetPaintedAtTheFitScaleReportsItsValue() {
        SceneView s = ScenePaintTest.scene(50, 50); // half the base size
        // At half size, the probe at (60, 60) is painted at (30, 30), and a click there maps back
        // to the probe.
        new Probe(s, 0, "p", "v", 60, 60);
        assertEquals(Color.RED.getRGB(), ScenePaintTest.paint(s).getRGB(30, 30));
        Vector got = new Vector();
        s.addActionListener(e -> got.add(e.getActionCommand()));
        s.mousePressed(ev(s, MouseEvent.MOUSE_PRESSED, 30, 30));
        s.mouseReleased(ev(s, MouseEvent.MOUSE_RELEASED, 30, 30));
        assertEquals(java.util.Arrays.asList("v"), got);
    }

    @Test
    void hoverEntersAndExitsAndFadesPopup() throws Exception {
        SceneView s = scene();
        Probe p = new Probe(s, 0, "p", "v", 50, 50);
        p.popup = new ColorBox(5, "pop", Color.BLUE, 10, 10);
        p.popup.setLocation(new Location(20, 20));
        // Entering the probe attaches the popup to the scene and sends MOUSE_ENTERED.
        s.mouseMoved(ev(s, MouseEvent.MOUSE_MOVED, 50, 50));
        assertSame(s, p.popup.getSceneView());
        assertTrue(p.ids.contains(Integer.valueOf(MouseEvent.MOUSE_ENTERED)));
        // The popup fades in, so the test waits before expecting solid blue at its place.
        Thread.sleep(200);
        assertEquals(Color.BLUE.getRGB(), ScenePaintTest.paint(s).getRGB(20, 20));
        // Moving to (90, 90) leaves the probe, and after a wait the popup has faded out
        // completely.
        s.mouseMoved(ev(s, MouseEvent.MOUSE_MOVED, 90, 90));
        assertTrue(p.ids.contains(Integer.valueOf(MouseEvent.MOUSE_EXITED)));
        Thread.sleep(200);
        assertEquals(0, ScenePaintTest.paint(s).getRGB(20, 20));
    }

    @Test
    void hitQueriesFindFrontFirstClickableAndNearest() {
        SceneView s = scene();
        Probe a = new Probe(s, 1, "a", "v", 50, 50);
        Probe b = new Probe(s, 0, "b", "v", 54, 54);
        Probe c = new Probe(s, 2, "c", null, 52, 52);
        // All three squares contain (53, 53), and the plain query lists the front first by depth:
        // c, a, b.
        assertEquals(java.util.Arrays.asList(c, a, b), s.elementsAt(53, 53));
        // c has no value, so both the default filter and clickableAt drop it.
        assertEquals(java.util.Arrays.asList(a, b), s.elementsAt(53, 53, SceneView.defaultFilter));
        assertEquals(java.util.Arrays.asList(a, b), s.clickableAt(53, 53));
        // Sorting is by distance to the point: b's centre (54, 54) is about 1.4 away and a's (50,
        // 50) about 4.2 away, so b comes first.
        assertEquals(java.util.Arrays.asList(b, a), s.elementsAtSorted(53, 53, "v"));
    }

    @Test
    void focusMovesBetweenWidgetsThatAcceptIt() {
        SceneView s = scene();
        Probe a = new Probe(s, 0, "a", null, 20, 20), b = new Probe(s, 0, "b", null, 40, 40);
        Probe n = new Probe(s, 0, "n", null, 60, 60);
        a.focusable = b.focusable = true;
        s.setFocus(a);
        assertTrue(s.isFocused(a));
        assertEquals(1, a.gained);
        // While a holds focus, canFocus(b) is false, yet setFocus(b) below still moves the focus.
        assertFalse(s.canFocus(b));
        // n refuses focus, so a keeps it.
        s.setFocus(n);
        assertSame(a, s.getFocus());
        s.setFocus(b);
        assertEquals(1, a.lost);
        assertTrue(s.isFocused(b) && !s.isFocused(a));
        // Clearing calls focusLost on the holder and leaves no focus; after that, canFocus(a) is
        // true again.
        s.clearFocus();
        assertEquals(1, b.lost);
        assertNull(s.getFocus());
        assertTrue(s.canFocus(a));
    }

    @Test
    void holdForPaintsNothingUntilRelease() {
        SceneView s = scene();
        new Probe(s, 0, "a", null, 50, 50);
        // A hold of 10000 ms keeps the scene busy and painting blank until release ends it early.
        s.holdFor(10000);
        assertTrue(s.isBusy());
        assertEquals(0, ScenePaintTest.paint(s).getRGB(50, 50));
        s.release();
        assertFalse(s.isBusy());
        assertEquals(Color.RED.getRGB(), ScenePaintTest.paint(s).getRGB(50, 50));
    }

    @Test
    void statsOverlayFollowsDebugSwitch() {
        SceneView s = scene();
        try {
            // showStats is a static switch shared by every scene, so it is reset in finally to
            // keep other tests unaffected.
            DefaultImages.showStats = true;
            BufferedImage img = ScenePaintTest.paint(s);
            int white = 0;
            // More than ten white pixels in this area show that the overlay was drawn.
            for (int x = 24; x < 100; x++)
                for (int y = 28; y < 58; y++)
                    if (img.getRGB(x, y) == Color.WHITE.getRGB())
                        white++;
            assertTrue(white > 10);
        } finally {
            DefaultImages.showStats = false;
        }
    }

    @Test
    void addComponentsWrapsAtTheirBoundsAndRemoveComponentsDropsThem() {
        SceneView s = scene();
        JButton btn = new JButton();
        btn.setBounds(10, 20, 40, 30);
        s.addComponents(new Component[] { btn });
        // The wrapper is named with StringTable entry 711 plus the button's identity hash code.
        String name = StringTable.get(711) + System.identityHashCode(btn);
        Widget w = s.getElement(name);
        assertTrue(w instanceof ComponentWrapper);
        // Location (30, 35) is the centre of the bounds (10, 20, 40, 30).
        assertEquals(new Location(30, 35), w.getLocation());
        assertNotEquals(0, ScenePaintTest.paint(s).getRGB(30, 35));
        s.removeComponents(new Component[] { btn });
        assertNull(s.getElement(name));
        // Removing the component also detaches its wrapper from the scene.
        assertNull(w.getSceneView());
    }

    @Test
    void textIsStrippedOfMarkupAndTextFieldIsAddedFocused() {
        SceneView s = scene();
        // The string from StringTable entry 704 is removed by both stripMarkup and setText.
        String m = StringTable.get(704);
        assertEquals("xy", s.stripMarkup("x" + m + "y"));
        s.setText("a" + m + "b");
        assertEquals("ab", s.getText());
        // addTextField returns the text component, adds its widget under the given name at the
        // given location and gives it focus.
        TextComponent2 t = s.addTextField(0, "tf", "hello", 12, 80, 20, new Location(50, 50), false);
        assertEquals("hello", t.getText());
        Widget w = s.getElement("tf");
        assertSame(w, s.getFocus());
        assertEquals(new Location(50, 50), w.getLocation());
    }
}
